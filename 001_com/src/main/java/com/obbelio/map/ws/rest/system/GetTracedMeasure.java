/*
 * Handles a REST call that measures traced points for one map instance. execute parses the request
 * into IParams and passes the map instance key, the points text, unit, m, the request's locale and
 * the serializer to SystemFacade.getTracedMeasure, then prints the result with the serializer's
 * content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Gets the measure of traced points for the given map instance.
 * 
 * @see Method
 * 
 * 
 */
public class GetTracedMeasure extends Method
{
    public GetTracedMeasure()
    {
        super(RETURNTYPES_JSON, IParams.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().getTracedMeasure(params.mapInstanceKey(),params.points(),params.unit(),params.m(),request.getLocale(),serializer),serializer.getContentType());
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_JSON;
    }
    /**
     * Adds points to the unit and m that GetMeasure also reads, with mapInstanceKey coming from
     * IBaseParams.
     */
    private interface IParams extends IBaseParams{
		String unit();
		String m();
		String points();
    }

}
