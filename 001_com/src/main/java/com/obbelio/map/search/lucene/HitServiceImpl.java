/*
 * Implements HitService with an empty insertHit, so calls record nothing and return immediately.
 */
package com.obbelio.map.search.lucene;

import javax.servlet.http.HttpServletRequest;

public class HitServiceImpl implements HitService {
    
    /** Creates a new instance of HitServiceImpl */
    public HitServiceImpl() {
    }
    
    @Override
    public void insertHit(String workspaceKey, String action, String comments, HttpServletRequest request) {
    }
    
}
