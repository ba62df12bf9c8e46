/*
 * Handles a REST call that converts a bounding box between two coordinate systems. execute parses
 * the request into IParams, hands srs1, srs2, the xmin, ymin, xmax and ymax corners and the
 * serializer to SystemFacade.convertBounds, and prints the result with the serializer's content
 * type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts bounds from one coordinate system to another.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertBounds extends Method
{
    public ConvertBounds()
    {
        super(RETURNTYPES_JSON_XML, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        // The corner values go to the facade in xmin, ymin, xmax, ymax order, not grouped as two
        // points.
        print(response,SystemFacade.get().convertBounds(params.srs1(),params.srs2(),params.xmin(),params.ymin(),params.xmax(),params.ymax(),serializer),serializer.getContentType());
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
		Double xmin();
		Double ymin();
		Double xmax();
		Double ymax();
    }

}
