/*
 * Contract for recording a hit for a workspace, action and comments from an HTTP request.
 */
package com.obbelio.map.search.lucene;

import javax.servlet.http.HttpServletRequest;

public interface HitService {
    public void insertHit(String workspaceKey, String action, String comments, HttpServletRequest request);
    
}
