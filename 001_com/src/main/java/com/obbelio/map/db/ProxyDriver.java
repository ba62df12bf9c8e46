/*
 * Wraps a JDBC Driver in dynamic proxies so the connections it returns, the statements they create
 * and the result sets those produce are wrapped in turn. The result-set layer serves
 * single-argument getters from a per-row cache keyed by lower-cased column name and reshapes
 * values: nulls become 0 for int and double getters, numbers are converted to the requested
 * primitive, and getString turns any non-string into text. The cache is emptied on next(), and any
 * failure there falls back to calling the wrapped result set directly.
 */
package com.obbelio.map.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyDriver {
	private static Log log = LogFactory.getLog(ProxyDriver.class);
	public static Driver getProxyDriver(final Driver driver){

		final Driver tmp = driver;
		
		return (Driver) Proxy.newProxyInstance(tmp.getClass().getClassLoader(), new Class[]{Driver.class}, 
				new InvocationHandler(){
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

				// Only methods declared to return Connection, such as connect, get a wrapped
				// result; a null from connect passes through.
				if (method.getReturnType().getName().equals("java.sql.Connection")){
					Object result = ProxyDriver.invoke(method, tmp, args);
					if (result == null)
						return null;
					else
						return ProxyDriver.getProxyConnection((Connection)result);
				}else{
					return ProxyDriver.invoke(method, tmp, args);
				}
			}
		});
	}
	private static Connection getProxyConnection(final Connection connection) {
		final Connection tmp = connection;
		
		return (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(), new Class[]{Connection.class}, 
			new InvocationHandler(){
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// The match is on Statement exactly, so createStatement is wrapped while
					// prepareStatement, declared to return PreparedStatement, passes through
					// unwrapped.
					if (method.getReturnType().getName().equals("java.sql.Statement")){
						return ProxyDriver.getProxyStatement((Statement)ProxyDriver.invoke(method, tmp, args));
					}else if (method.getName().equals("setAutoCommit")){
						try{
							// Any failure of setAutoCommit is swallowed and the call returns null
							// as if it had worked.
							return method.invoke(tmp, args);
						}catch (Exception e){
							return null;
						}
					}else{
						return ProxyDriver.invoke(method, tmp, args);
					}
				}
			});
	}
	private static Statement getProxyStatement(final Statement statement) {
		final Statement tmp = statement;
		return (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(), new Class[]{Statement.class}, 
				new InvocationHandler(){
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getReturnType().getName().equals("java.sql.ResultSet"))
							return ProxyDriver.getProxyResultSet((ResultSet)ProxyDriver.invoke(method, tmp, args));
						else
							return ProxyDriver.invoke(method, tmp, args);
					}
				});
	}
	private static ResultSet getProxyResultSet(final ResultSet resultSet) {
		final ResultSet tmp = resultSet;
		return (ResultSet) Proxy.newProxyInstance(resultSet.getClass().getClassLoader(), 
				new Class[]{ResultSet.class}, 
				new InvocationHandler(){
					private HashMap map = new HashMap();
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Matches getters with one Integer or String argument, such as getInt(2)
						// or getString("refcount"); getters with more arguments bypass the cache.
						if ((args != null && args.length == 1) && method.getName().startsWith("get") &&
								(args[0] instanceof Integer || args[0] instanceof String)){
							try{
								String field = args[0] + "";
								if (args[0] instanceof Integer){
									/* retrieve the field by the metadata */
									field = tmp.getMetaData().getColumnName(((Integer)args[0]));
								}
								field = field.toLowerCase();
								// A null value is never cached, so it is read again on each call.
								if (map.get(field) == null)
									map.put(field, tmp.getObject(field));
								Object object = map.get(field);
								// Example: a null column read by getInt gives 0; an Integer 5 read
								// by getDouble gives 5.0, and by getString gives "5".
								if (object == null && method.getReturnType().getName().equals("int"))
									return new Integer(0);
								else if (object == null && method.getReturnType().getName().equals("double"))
									return new Double(0);
								else if (object instanceof Integer && method.getName().equals("getDouble"))
									return new Double(((Integer) object ).intValue());
								else if (method.getName().equals("getString") && object != null && !(object instanceof String))
									return object + "";
								else if (method.getReturnType().isPrimitive())
									return toPrimitive(method.getReturnType(), object);
								else
									return map.get(field);
									
							}catch (Exception e){
								// On any error the call is replayed on the wrapped result set with
								// its original arguments.
								log.error("" , e);
								
								/* failover modes */
								return ProxyDriver.invoke(method, tmp, args);
							}
						}else if (method.getName().equals("next")){
							// A fresh map per row stops the previous row's values from being
							// returned.
							map = new HashMap();
							return ProxyDriver.invoke(method, tmp, args);
						}else{
							return ProxyDriver.invoke(method, tmp, args);
						}
					}
				});
	}
	/* Calls the wrapped object, handing on what the call throws, such as an SQLException */
	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try{
			return method.invoke(target, args);
		}catch (InvocationTargetException e){
			throw e.getTargetException();
		}
	}
	/**
	 * Null counts as 0, so getBoolean on null gives false; a number read by getBoolean is true
	 * when its int value is non-zero, and a non-number is returned unchanged.
	 */
	private static Object toPrimitive(Class type, Object object) {
		if (object == null)
			object = new Integer(0);
		if (type == Boolean.TYPE && object instanceof Number)
			return Boolean.valueOf(((Number) object).intValue() != 0);
		if (!(object instanceof Number))
			return object;
		Number n = (Number) object;
		if (type == Integer.TYPE) return new Integer(n.intValue());
		if (type == Long.TYPE) return new Long(n.longValue());
		if (type == Double.TYPE) return new Double(n.doubleValue());
		if (type == Float.TYPE) return new Float(n.floatValue());
		if (type == Short.TYPE) return new Short(n.shortValue());
		if (type == Byte.TYPE) return new Byte(n.byteValue());
		return object;
	}
	/**
	 * Manual check: registers the JDBC-ODBC bridge, logs each registered driver, then reads one
	 * row of pnssharedtables through the proxy by column name and by index.
	 */
	public static void main(String[] args){
		try{			
			DriverManager.registerDriver((Driver) Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance());
			Enumeration e = DriverManager.getDrivers();
			while (e.hasMoreElements()){
				Driver driver = (Driver)e.nextElement();
				log.debug("" + driver.getClass().getName());
			}
			Driver driver = ProxyDriver.getProxyDriver(DriverManager.getDriver("jdbc:odbc:admin"));
			Connection connection = driver.connect("jdbc:odbc:admin", new Properties());
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("select * from pnssharedtables");
			
			rs.next();
			
			log.debug(rs.getString("refcount"));
			log.debug(rs.getInt(2) + "");
			
		}catch (Exception e) {
			log.error(e);
		}
		System.exit(0);
	}
}
