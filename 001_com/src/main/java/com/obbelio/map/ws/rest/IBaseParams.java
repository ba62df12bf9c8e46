/*
 * Declares the request parameter mapInstanceKey and marks it as required.
 */
package com.obbelio.map.ws.rest;

import com.obbelio.requestHelpers.Required;

public interface IBaseParams {

    @Required
    String mapInstanceKey();
}
