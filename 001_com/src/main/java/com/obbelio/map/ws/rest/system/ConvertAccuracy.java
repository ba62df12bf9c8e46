/*
 * Handles a REST call that converts an accuracy value at a point. execute parses the request into
 * IParams, hands accuracy, unit, x, y and srs with the serializer to SystemFacade, and prints the
 * result with the serializer's content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts an accuracy value at the given coordinates.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertAccuracy extends Method
{
    public ConvertAccuracy()
    {
        // Passes the JSON/XML return types, which match getReturnTypes, and the IParams type that
        // execute also parses with.
        super(RETURNTYPES_JSON_XML, IParams.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().ConvertAccuracy(params.accuracy(),params.unit(),params.x(),params.y(),params.srs(),serializer),serializer.getContentType());
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_JSON_XML;
    }
    private interface IParams{
		String output();
		Double accuracy();
		String unit();
		String srs();
		Double x();
		Double y();
    }

}
