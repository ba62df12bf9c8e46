/*
 * Handles a REST call that gets a measure for one map instance. execute parses the request into
 * IParams, passes the map instance key, unit, m, the request's locale and the serializer to
 * SystemFacade.getMeasure, and prints the result with the serializer's content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Gets a measure for the given map instance.
 * 
 * @see Method
 * 
 * 
 */
public class GetMeasure extends Method
{
    public GetMeasure()
    {
        // Registers only JSON as the return type, the same array that getReturnTypes returns.
        super(RETURNTYPES_JSON, IParams.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().getMeasure(params.mapInstanceKey(),params.unit(),params.m(),request.getLocale(),serializer),serializer.getContentType());
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_JSON;
    }
    private interface IParams extends IBaseParams{
		String unit();
		String m();
    }

}
