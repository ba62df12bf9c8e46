/*
 * Handles a REST call that decodes the string request parameter through SystemFacade.decodeString
 * and prints the result as native output.
 */
package com.obbelio.map.ws.rest.system;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Decodes a string and prints the result.
 * 
 * @see Method
 * 
 * 
 */
public class DecodeString extends Method
{
    public DecodeString()
    {
        // Uses the native return type, as getReturnTypes does.
        super(RETURNTYPES_NATIVE, IParams.class );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer) throws Exception
    {
        IParams params=parse(request,IParams.class);
        // Unlike the JSON/XML methods, this one does not use the serializer and passes no content
        // type to print.
        print(response,SystemFacade.get().decodeString(params.string()));
    }
    /* (non-Javadoc)
     * @see com.obbelio.map.ws.rest.Method#getReturnTypes()
     */
    @Override
    public String[] getReturnTypes()
    {
        return RETURNTYPES_NATIVE;
    }
    private interface IParams{
        String string();
    }

}
