/*
 * Handles a distance request by parsing request parameters into an IParams view and asking
 * SystemFacade for a distance over the map extent. A non-empty line string is measured; otherwise
 * the two points are used. The result is printed with the serializer's content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Get metric distance units based on a MapInfo map's coordinate system.
 * 
 * @see Method
 * 
 * 
 */
public class GetDistance extends Method
{
    public GetDistance()
    {
        super(RETURNTYPES_NATIVE, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);

        // A line of "" counts as absent, so the point branch runs even when a line parameter was
        // sent but left blank.
        if (params.line() != null && !params.line().isEmpty())
        {
            // Only this branch passes measureType, and it takes the locale from the request.
            print(response, SystemFacade.get().getDistance(params.srs(), params.mapWidth(), params.mapHeight(), params.xmin(), params.ymin(),
                params.xmax(), params.ymax(), params.line(), params.unit(), params.measureType(), request.getLocale()), serializer.getContentType());
        }
        else
        {
            // This branch ignores measureType and line, and takes the locale from the serializer
            // instead of the request.
            print(response, SystemFacade.get().getDistance(params.srs(), params.mapWidth(), params.mapHeight(), params.xmin(), params.ymin(), params.xmax(),
                params.ymax(), params.px1(), params.py1(), params.px2(), params.py2(), params.unit(), serializer.getLocale()), serializer.getContentType());
        }
        
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        // Returns the same array the constructor hands to the superclass.
        return RETURNTYPES_NATIVE;
    }
    /**
     * Its accessors use boxed types, so any of them can return null.
     */
    private interface IParams{
		/**
		 * execute never reads output.
		 */
		String output();
		String srs();
        Integer mapWidth();
        Integer mapHeight();
        Double xmin();
        Double ymin();
        Double xmax();
        Double ymax();
        Double px1();
        Double py1();
        Double px2();
        Double py2();
        String line();
        String unit();
        String measureType();
    }

}
