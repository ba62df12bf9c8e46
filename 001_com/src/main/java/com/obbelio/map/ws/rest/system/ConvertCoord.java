/*
 * Handles a REST call that converts one point from coordinate system srs1 to srs2. execute parses
 * the request into IParams, passes srs1, srs2, x, y and the serializer to
 * SystemFacade.convertCoord, and prints the result with the serializer's content type for JSON or
 * XML.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts a coordinate from one coordinate system to another.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertCoord extends Method
{
    public ConvertCoord()
    {
        super(RETURNTYPES_JSON_XML, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().convertCoord(params.srs1(),params.srs2(),params.x(),params.y(),serializer),serializer.getContentType());
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_JSON_XML;
    }
    /**
     * These are the values execute reads: srs1 goes to the facade before srs2, and x and y are
     * read as Double.
     */
    private interface IParams{
		String output();
		String srs1();
		String srs2();
		Double x();
		Double y();
    }

}
