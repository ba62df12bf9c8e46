/*
 * Builds a proxy that answers an interface's methods from HTTP request parameters, and offers date
 * helpers that share one pattern. Each call on the proxy looks up the request parameter named
 * after the method and converts it according to the method's return type. When that parameter is
 * absent or empty, the call's first argument is returned instead. A single SimpleDateFormat is
 * shared by all threads, and SimpleDateFormat is not thread-safe, so every use locks on it.
 */
package com.obbelio.requestHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class RequestParser {
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/d");

	public static <T> T parse(final HttpServletRequest request, Class<T> type) {
		return (T) Proxy.newProxyInstance(
				RequestParser.class.getClassLoader(), 
					new Class[]{type}, 
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getDeclaringClass() != Object.class) {
								Object result = getParameter(method.getName(), method.getReturnType(), args, request);
								// Primitive return types are treated as required because null
								// cannot be unboxed into them. For example, an int method with an
								// empty parameter and no argument throws here.
								if (method.isAnnotationPresent(Required.class) || method.getReturnType().isPrimitive()) {
									if (result == null) {
										throw new MissingParameterException(method.getName());
									}
								}
								return result;
							} 
							else {
								// Object methods are answered by the handler itself
								return method.invoke(this, args);
							}
						}
					});
	}

	public static String format(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}
	
	public static Date parse(String date) {
		try {
			synchronized (DATE_FORMAT) {
				return DATE_FORMAT.parse(date);
			}
		}
		catch (ParseException pe){
			throw new IllegalArgumentException("Unparseable date: " + date, pe);
		}
	}
	
	private static Object getParameter(String methodName, Class<?> returnType, Object[] args, HttpServletRequest request) {
		Object value = request.getParameter(methodName);
		// An empty string counts as absent, so "" goes to the fallback branch and is never
		// converted.
		if (value != null && ((String)value).length() > 0) {
			try {
				// For example, "42" requested through a method returning int becomes Integer 42.
				if (returnType == Double.class || returnType == Double.TYPE) {
					value = new Double((String)value);
				}
				else if (returnType == Integer.class || returnType == Integer.TYPE){
					value = new Integer((String)value);
				}
				else if (returnType == Date.class) {
					synchronized (DATE_FORMAT) {
						value = DATE_FORMAT.parse((String) value);
					}
				}
				else if (returnType == Boolean.class || returnType == Boolean.TYPE) {
					// Boolean.parseBoolean never throws: "true" in any letter case gives true, and
					// any other text gives false.
					value = Boolean.parseBoolean((String) value);
				}
			}
			catch (Exception e) {
				// an unconvertible value is returned as the raw string
			}
		}
		else if (args != null && args.length > 0) {
			// no request value: fall back to the argument passed to the method
			value  = args[0];
		}
		else {
			value = null;
		}

		return value;
	}
}
