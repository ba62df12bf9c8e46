/*
 * Every region counts as hit: execute never tests the point.
 */
package com.obbelio.map.graphics;

public class RegionHitCommand extends AbstractHitCommand {

    public void execute() throws Exception {
        hit = true;

    }

    public int getBufferRectangleSize(){
        return 5*2;
    }



}
