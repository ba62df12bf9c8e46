/*
 * Contract for an executable unit that can report readiness and be reset.
 */
package com.obbelio.servlets;

public interface Command {

    void execute() throws Exception;

    void reset();

    boolean isReadyToCallExecute();
}
