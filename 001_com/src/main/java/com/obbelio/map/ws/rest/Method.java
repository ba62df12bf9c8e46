/*
 * Base class for one REST operation of a Service. The constructors record which output formats the
 * operation returns and build one MethodSignature for each parameter-spec interface. Service finds
 * subclasses by reflection, names them with setName and calls execute with a serializer chosen
 * from the output parameter. Subclasses use parse to read typed parameters through RequestParser,
 * and print to write to the response writer.
 */
package com.obbelio.map.ws.rest;

import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.exceptions.RestException;
import com.obbelio.requestHelpers.RequestParser;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Method {

    protected static final String[] RETURNTYPES_JSON = { "json" }; // FIXME please use enum !
    protected static final String[] RETURNTYPES_XML = { "xml" }; // FIXME please use enum !
    protected static final String[] RETURNTYPES_NATIVE = { "native" }; // FIXME please use enum !
    /**
     * Service.lowerFirst("Void") gives "void". This is the return type of the constructors that
     * are given no return types.
     */
    private static final String[] RETURNTYPES_VOID = { Service.lowerFirst(Void.class.getSimpleName()) };
    protected static final String[] RETURNTYPES_JSON_XML_NATIVE = { RETURNTYPES_JSON[0], RETURNTYPES_XML[0],
            RETURNTYPES_NATIVE[0] };
    protected static final String[] RETURNTYPES_JSON_XML = { RETURNTYPES_JSON[0], RETURNTYPES_XML[0] };
    protected static final String[] RETURNTYPES_JSON_NATIVE = { RETURNTYPES_JSON[0], RETURNTYPES_NATIVE[0] };
    protected static final String[] RETURNTYPES_XML_NATIVE = { RETURNTYPES_XML[0], RETURNTYPES_NATIVE[0] };
    protected static final String[] RETURNTYPES_BYTES = { "byte[]" };
    /**
     * The default parameter spec used by the constructor that takes only return types, so such
     * methods declare mapInstanceKey.
     */
    protected static final Class<?>[] BASE_PARAMS = { IBaseParams.class };

    private String name;
    private MethodSignature[] signatures;
    private String[] returnTypes;

    /**
     * Chains to void and then to BASE_PARAMS. Passing an explicit empty parameter list instead
     * yields no signatures.
     */
    public Method() {
        this(RETURNTYPES_VOID);
    }

    public Method(Class<?>... params) {
        this(RETURNTYPES_VOID, params);
    }

    public Method(String[] returnTypes) {
        this(returnTypes, BASE_PARAMS);
    }

    public Method(String[] returnTypes, Class<?>... params) {
        this.returnTypes = returnTypes;
        setSignatures(params);
    }

    public String getName() {
        return name;
    }

    public MethodSignature[] getSignatures() {
        return signatures;
    }

    /**
     * Package-private, and set by Service.addMethods to the class name with its first letter
     * lowered. For example, a class PutState is registered as putState.
     */
    void setName(String name) {
        this.name = name;
    }
    
    public String[] getReturnTypes() {
        return returnTypes;
    }

    protected abstract void execute(final HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws RestException, Exception;

    protected <T> T parse(HttpServletRequest request, Class<T> spec) {
        return RequestParser.parse(request, spec);
    }

    /**
     * The content type is set before getWriter is called. The servlet API does not apply a charset
     * change made after the writer has been obtained.
     */
    protected void print(HttpServletResponse response, Object content, String contentType) throws IOException {
        response.setContentType(contentType);
        print(response, content);
    }

    protected void print(HttpServletResponse response, Object text) throws IOException {
        PrintWriter writer = response.getWriter();
        // The writer is not flushed here. Service.doProcess flushes the response buffer after
        // execute returns. Content that is null prints as the text null.
        writer.print(text);
    }

    private void setSignatures(Class<?>[] params) {
        // Builds one signature per parameter-spec interface, in the order the interfaces were
        // passed.
        signatures = new MethodSignature[params.length];
        for (int i = 0;i < params.length;i++) {
            signatures[i] = new MethodSignature(params[i]);
        }
    }
}
