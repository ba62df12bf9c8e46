/*
 * Handles a REST call that turns a center point and a zoom into bounds. execute parses the request
 * into IParams and passes x, y, srs1, zoom, unit, width, height, srs2 and the serializer to
 * SystemFacade.ConvertZoomAndCenterToBounds, then prints the result with the serializer's content
 * type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts a zoom and a center into bounds.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertZoomAndCenterToBounds extends Method
{
    public ConvertZoomAndCenterToBounds()
    {
        super(RETURNTYPES_JSON_XML, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        // The facade's argument order differs from IParams: the center and its system srs1 come
        // first, then zoom, unit and the integer width and height, with srs2 last.
        print(response,SystemFacade.get().ConvertZoomAndCenterToBounds(params.x(),params.y(),params.srs1(),params.zoom(),params.unit(),params.width(),params.height(),params.srs2(),serializer),serializer.getContentType());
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
		Double x();
		Double y();
		Double zoom();
		String unit();
		Integer width();
		Integer height();
    }

}
