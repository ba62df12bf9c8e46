/*
 * Holds the login page state: an error message, a title, and where to go after login, taken from
 * an encoded referer parameter or else from the Referer header.
 */
package com.obbelio.map.server.admin;

import com.obbelio.servlets.Command;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

public class LoginPageCommand implements Command {

    private static final Log log = LogFactory.getLog(LoginPageCommand.class);
    private String referer = null;
    private String errorMessage = null;
    private String refererHeader = null;

    public LoginPageCommand() {
    }

    public void execute() {
    }

    public void reset() {
    }

    public boolean isReadyToCallExecute() {
        return true;
    }

    public String getReferer() {
        String referer_Enc = referer;
        String referer_X = null;

        try {
            // The parameter is Base64 with '+' sent as '.', and CR and LF sent as '_' and '-'; the
            // swaps undo that and the MIME decoder skips the line breaks, so "YWJj" decodes to
            // "abc".
            if ((referer_Enc != null) && !referer_Enc.trim().equals("")) {
                referer_Enc = referer_Enc.replace('_', '\r');
                referer_Enc = referer_Enc.replace('-', '\n');
                referer_Enc = referer_Enc.replace('.', '+');

                Base64.Decoder dec = Base64.getMimeDecoder();
                byte[] b = dec.decode(referer_Enc);
                // Bytes become text in the platform default charset.
                referer_X = new String(b);
            } else {
                // With no parameter the header is used, and a blank header falls back to the
                // workspace list servlet.
                referer_X = refererHeader;
                if((referer_X == null) || referer_X.trim().equals(""))
                    referer_X = "/servlet/com.obbelio.map.server.admin.WorkspaceList";
            }

            return referer_X;
        } catch (Exception e) {
            // Any decoding error is logged and an empty string returned.
            log.error("", e);
        }

        return "";
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTitle() {
        return "Login";
    }

    public String getRefererHeader() {
        return refererHeader;
    }

    public void setRefererHeader(String refererHeader) {
        this.refererHeader = refererHeader;
    }
}
