/*
 * Handles a REST call that converts a Google map view for one map instance. execute parses the
 * request into IParams, passes the map instance key with x, y, width and the serializer to
 * SystemFacade.convertGoogleView, and prints the result with the serializer's content type.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Converts a Google map view for the given map instance.
 * 
 * @see Method
 * 
 * 
 */
public class ConvertGoogleView extends Method
{
    public ConvertGoogleView()
    {
        super(RETURNTYPES_JSON_XML,IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        print(response,SystemFacade.get().convertGoogleView(params.mapInstanceKey(),params.x(),params.y(),params.width(),serializer),serializer.getContentType());
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_JSON_XML;
    }
    private interface IParams extends IBaseParams{
		String output();
		@Required
		Double x();
		@Required
		Double y();
		@Required
		Double width();
    }

}
