package com.obbelio.util;

/**
 * The licence state of the server: whether its activation data is valid and whether it has
 * expired.
 */
public class InfoBean {
    private boolean valid;
    private boolean expired;

    public InfoBean(boolean valid, boolean expired) {
        this.valid = valid;
        this.expired = expired;
    }

    public boolean getValid() {
        return valid;
    }

    public boolean getExpired() {
        return expired;
    }
}
