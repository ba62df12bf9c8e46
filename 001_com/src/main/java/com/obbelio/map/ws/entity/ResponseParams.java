/*
 * Carries response data solely in its inherited AbstractEntity attribute map.
 */
package com.obbelio.map.ws.entity;

public class ResponseParams extends AbstractEntity {
}
