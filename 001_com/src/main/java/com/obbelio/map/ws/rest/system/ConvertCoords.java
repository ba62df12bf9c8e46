/*
 * Handles a REST call that converts a list of coordinates between two systems. execute parses the
 * request into IParams and passes srs1, srs2, the coords text and the serializer to
 * SystemFacade.convertCoords, then prints the result with the serializer's content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts a list of coordinates from one coordinate system to another.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertCoords extends Method
{
    public ConvertCoords()
    {
        super(RETURNTYPES_JSON_XML, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().convertCoords(params.srs1(),params.srs2(), params.coords(),serializer),serializer.getContentType());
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
		String srs1();
		String srs2();
		/**
		 * The whole list arrives as one String, and this class passes it on without splitting it
		 * into points.
		 */
		String coords();
    }

}
