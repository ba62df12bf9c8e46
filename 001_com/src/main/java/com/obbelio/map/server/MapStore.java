/*
 * Keeps a process-wide registry of MapWrapper objects in three maps that share the same string
 * key: the wrapper itself, its last access Time, and the list of HttpSessions using it. Static
 * entry points delegate to one lazily created instance. Creating a wrapper generates a
 * MapInstanceKey, registers the wrapper and writes the key back into it. Each registration first
 * sweeps out entries idle longer than the session timeout, then binds a listener into the session
 * so that unbinding releases that session's claim. Lookups with a session check workspace VIEW
 * permission and record the session; a wrapper is dropped once its session list empties.
 */
package com.obbelio.map.server;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
	Keeps MapWrapper instances by key and ties them to
	the HTTP sessions that use them. Old mapWrappers are
	cleaned up whenever a new one is registered.
*/
public class MapStore {
	private static final Log log = LogFactory.getLog (MapStore.class);
	private static final String MAP_STORE= MapStore.class.getName();
	
	/**
	 * Thirty minutes in milliseconds; the static block may replace it with the JNDI entry
	 * java:comp/env/ws/timeout, read as milliseconds.
	 */
	private static long DEFAULT_SESSION_TIMEOUT = 30*60*1000;
	/**
	 * Stays -1 until clearOldMapWrappers first runs; after that it keeps the last value chosen, so
	 * a later sweep with no session reuses the previous session's timeout.
	 */
	private long sessionTimeout = -1;
	/**
	 * Maps key to an ArrayList of HttpSession; an entry exists only once a session has been
	 * recorded for that key.
	 */
	private Map sessions = new HashMap();
	private Map mapWrappers = new HashMap();
	/**
	 * Maps key to a Time that setLastAccessTime updates in place, so touching an entry never needs
	 * a put.
	 */
	private Map mapWrapperLastAccessTime = new HashMap();

	private static MapStore mapStore= null;
	
	static {
		try {
			InitialContext context= new InitialContext();
			String wstimeout= (String) context.lookup ("java:comp/env/ws/timeout");
			log.debug("Using default session timeout (webservices) of "+wstimeout+" (comp/env/ws/timeout)");
			// A non-numeric value makes parseLong throw before the assignment, so the Throwable
			// branch leaves the default in place.
			DEFAULT_SESSION_TIMEOUT= Long.parseLong (wstimeout);
		} catch (NamingException e) {
			log.debug("comp/env/ws/timeout property not set, using default session timeout (webservices) of "+DEFAULT_SESSION_TIMEOUT);
		} catch (Throwable e) {
			log.error ("Error occured while trying to figure what is the default session timeout (webservices)", e);
		}
	}
	
	
	/**
	 * Mutable holder for a last access time.
	 */
	private static class Time {
		long value;
	}
	
	private MapStore () {
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two registries.
	 */
	private static synchronized MapStore getMapStore () {
		if (mapStore == null) mapStore= new MapStore(); 
		return mapStore;
	}

	/**
	 * Associates a mapWrapper instance
	 * to current session for the current
	 * duration of the application (or
	 * until user logoff).
	 * 
	 * In case HTTP session is invalidated
	 * or times out, the map instance is 
	 * released for GC collection.
	 */
	public static MapInstanceKey createMapWrapper (HttpSession session) throws Exception {
		// Uses the session's "preferredLocale" attribute when present, otherwise the wrapper's
		// no-argument constructor.
		if (session.getAttribute ("preferredLocale") != null) {
			return MapStore.createMapWrapper (new MapWrapper ((Locale)session.getAttribute ("preferredLocale")), session);
		} else {
			return MapStore.createMapWrapper (new MapWrapper (), session);
		}
	}
	
	/**
	 * creates specified map wrapper.
	 * warning: session can be null if there is no 
	 * context
	 */
	public static MapInstanceKey createMapWrapper (String workspaceKey, HttpSession session) throws Exception {
		if (workspaceKey == null) {
			throw new NullPointerException ("workspaceKey is null");
		}
		if (session != null) {
			if (session.getAttribute ("preferredLocale") != null) {
				return MapStore.createMapWrapper (new MapWrapper (workspaceKey, (Locale)session.getAttribute ("preferredLocale")), session);
			} else {
				return MapStore.createMapWrapper (new MapWrapper (workspaceKey), session);
			}
		} else {
			// With no session, the locale comes from the "locale.preferred" setting, passed to
			// Locale as a language.
			Locale currentLocale = new Locale(Tools.getString("locale.preferred"));
			return MapStore.createMapWrapper (new MapWrapper (workspaceKey, currentLocale), session);
		}
	}

	public static MapInstanceKey createMapWrapper (MapWrapper wrapper, HttpSession session) throws Exception {
		return getMapStore ().create (wrapper, session);
	}

	/**
	 * session can be null when this method is
	 * called outside of an HTTP request
	 */
	public static void releaseMapWrapper (String key, HttpSession session) {
		getMapStore ().release (key, session);
	}
	
	/**
	 * session is used to authorize the current
	 * user to access the mapWrapper
	 */
	public static MapWrapper getMapWrapper (String key, HttpSession session) throws UnauthorizedException {
		return getMapStore ().get (key, session);
	}
	
	/**
	 * Simplified implementation of getMapWrapper
	 */
	public static MapWrapper getMapWrapper (MapInstanceKey key, HttpSession session) throws UnauthorizedException {
		return getMapWrapper (key.toString (), session);
	}
	
	public static MapWrapper getMapWrapper (String key) {
		return getMapStore ().get (key);
	}
	
	/**
	 * @see releaseMapWrapper (String key, HttpSession session)
	 */
	public static void releaseMapWrapper (MapInstanceKey key, HttpSession session) {
		getMapStore ().release (key.toString(), session);
	}
	
	private MapInstanceKey create (MapWrapper mapWrapper, HttpSession session) throws Exception {
		if (mapWrapper == null) {
			throw new NullPointerException ("mapWrapper is null");
		}
		MapInstanceKey key= new MapInstanceKey (); 
		_register (key.toString (), mapWrapper, session);
		// Written after registration so the wrapper can report its own key.
		mapWrapper.setAttribute ("mapInstanceKey", key.toString ());
		return key;
	}
	
	/**
	 * Registers an existing mapWrapper
	 * under the given key.
	 */
	public static void register (String key, MapWrapper mapWrapper, HttpSession session) throws Exception {
		// An existing entry under the same key is overwritten, and when a session is given its
		// list is replaced by one holding only that session.
		getMapStore ()._register (key, mapWrapper, session);
	}
	
	private void _register (String key, MapWrapper mapWrapper, HttpSession session) throws Exception {
		if (mapWrapper == null) {
			throw new NullPointerException ("mapWrapper is null");
		}
		
		synchronized (this) {
			log.debug ("registering mapwrapper: "+key);
			log.info ("new MapWrapper instance ("+key+") stored in MapStore. Currently, there are "+mapWrappers.size ()+" instances stored");
			mapWrappers.put (key.toString (), mapWrapper);
			Time t= new Time ();
			t.value= System.currentTimeMillis ();
			mapWrapperLastAccessTime.put (key.toString (), t);
			// Runs after the new entry's time is set to now, so its elapsed time is near zero and
			// the sweep keeps it.
			clearOldMapWrappers (session);
			if (session != null) {
				ArrayList list= new ArrayList ();
				list.add (session);
				sessions.put (key.toString (), list);
				bindToSession (key, session);
			}
		}
	}
	
	private void bindToSession (MapInstanceKey key, HttpSession session) {
		bindToSession (key.toString (), session);
	}
	
	private void bindToSession (String key, HttpSession session) {
		final String tempKey= key;
		// One attribute per key per session; servlet containers call valueUnbound when the
		// attribute is removed or replaced, or the session is invalidated or times out.
		session.setAttribute (MAP_STORE+":"+key, 
		new HttpSessionBindingListener () {
			private MapStore mapStore_= mapStore;
			private String key_= tempKey;
			public void valueBound (HttpSessionBindingEvent event) {
			}
			public void valueUnbound (HttpSessionBindingEvent event) {
				//Release using the session being unbound,
				//otherwise we release from the wrong
				//session (called from another user)
				mapStore.release (key_, event.getSession ());
			}
		});
	}
	
	/**
	 * Reading also refreshes the access time; an unknown key returns null and changes nothing.
	 */
	private synchronized MapWrapper get (String key) {
		MapWrapper mapWrapper= (MapWrapper)mapWrappers.get (key);
		setLastAccessTime (key);
		return mapWrapper;
	}
	
	private MapWrapper get (String key, HttpSession s) throws UnauthorizedException {
		// The ACL check below runs outside the lock, so the entry may be released meanwhile; the
		// check at the later containsKey handles that.
		MapWrapper mapWrapper= get (key);
		if (mapWrapper == null) {
			return null;
		}
		if (s == null) {
			//Return mapWrapper; which was created without
			//associated HttpSession
			return mapWrapper;
		}

		// May be null when nobody is logged in; the ACL then decides whether a null caller may
		// view.
		Principal caller = (Principal)s.getAttribute ("user.principal");
		Workspace workspace= mapWrapper.getWorkspace ();
		
		if (workspace != null) {
			String workspaceKey = workspace.getKey ();
		
			// Wrappers without a workspace or with an empty workspace key are returned to any
			// session.
			if (workspaceKey != null && !"".equals (workspaceKey)) {
				Acl acl;
				Principal embed_map_anonymous_user = PrincipalImpl.EMBED_MAP_ANONYMOUS_USER;
				acl= AclFactory.get (StatsDataSource.getDataSource (), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode (workspaceKey));
				// VIEW granted to the anonymous embed principal opens the map to everyone;
				// otherwise the caller needs VIEW or UnauthorizedException is thrown.
				if (!acl.checkPermission (embed_map_anonymous_user, Permissions.VIEW)) {
					if (!acl.checkPermission (caller, Permissions.VIEW)) {
						throw new UnauthorizedException ();
					}
				}
			}
		}
		// Overwritten on every authorized lookup, so the wrapper carries the locale and principal
		// of its most recent caller.
		mapWrapper.setAttribute ("preferredLocale", (Locale)s.getAttribute ("preferredLocale"));
		mapWrapper.setAttribute ("user.principal", caller);
		synchronized (this) {
			setLastAccessTime (key);
			// If the entry was released during the ACL check, the wrapper is returned without
			// re-creating its session list.
			if (!mapWrappers.containsKey (key)) return mapWrapper;
			ArrayList list= (ArrayList)sessions.get (key);
			// A wrapper registered without a session has no list yet; the new list is stored
			// below.
			if (list == null) {
				list= new ArrayList ();
			}
			// Sessions are matched by id, so a session already recorded is neither added nor bound
			// a second time.
			for (int i= 0; i < list.size (); i++) {
				String id= ((HttpSession)list.get (i)).getId ();
				if (id.equals (s.getId ())) return mapWrapper;
			}
			list.add (s);
			sessions.put (key.toString (), list);
			bindToSession (key, s);
		}
		return mapWrapper;
	}
	
	private void release (String key, HttpSession session) {
		log.debug ("releasing mapwrapper: "+key);
		synchronized (this) {
			List list= (ArrayList)sessions.get (key);
			// A session whose id is null empties the whole list, which removes the entry below.
			if (session != null && session.getId () == null) {
				list.clear();
			}
			// Removes only the first list entry whose id matches.
			if (session != null && session.getId () != null  && list != null) {
				for (int i= 0; i < list.size (); i++) {
					String id= ((HttpSession)list.get (i)).getId ();
					if (id.equals (session.getId ())) {
						list.remove (i);
						break;
					}
				}
			}
			// Example: registered with session A, then fetched from B gives [A, B]; releasing A
			// leaves [B] and keeps the wrapper; releasing B leaves [] and removes the key from all
			// three maps.
			if (list == null || list.size () == 0) {
				// Each removal has its own try, so one failure does not skip the others.
				try {mapWrappers.remove (key);}
				catch (Exception e) {log.error ("", e);}
				try {sessions.remove (key);}
				catch (Exception e) {log.error ("", e);}
				try {mapWrapperLastAccessTime.remove (key);}
				catch (Exception e) {log.error ("", e);}
			}
		}
	}
	
	/**
	 * Called only from inside _register's synchronized block; keys are collected first and removed
	 * afterwards because removing during the keySet iteration would throw
	 * ConcurrentModificationException.
	 */
	private void clearOldMapWrappers (HttpSession session) {
		List keys= new ArrayList ();
		Iterator it= mapWrapperLastAccessTime.keySet ().iterator ();
		try {
			//TODO:
			//make more efficient by sorting 
			//by time instead of starting from
			//time=0
			while (it.hasNext ()) {
				String key= (String)it.next ();
				if (mapWrapperLastAccessTime.get (key) != null) {
					long last= ((Time)mapWrapperLastAccessTime.get (key)).value;
					// maxInactiveInterval is in seconds, so 1800 gives 1,800,000 ms; a negative
					// interval or null session keeps the stored value, falling back to the default
					// the first time.
					if (session != null && session.getMaxInactiveInterval () >= 0) {
						sessionTimeout= session.getMaxInactiveInterval () * 1000;
					}
					else if (sessionTimeout == -1) {
						sessionTimeout = DEFAULT_SESSION_TIMEOUT;	
					}
					// Strictly greater, so an entry idle for exactly the timeout survives this
					// sweep.
					if (System.currentTimeMillis () - last > sessionTimeout) {
						keys.add (key);
					}
				}
			}
			it= keys.iterator ();
			while (it.hasNext ()) {
				String key= (String)it.next ();
				// Only the registry maps are cleared; attributes already bound in sessions for
				// these keys stay in those sessions.
				mapWrapperLastAccessTime.remove (key);
				mapWrappers.remove (key);
				sessions.remove (key);
			}
		}
		catch (Exception e) {log.error ("", e);}
	}

	private void setLastAccessTime (String key) {
		// Unknown keys are ignored, so a lookup never re-creates a time for a released entry.
		if (mapWrapperLastAccessTime.get (key) != null)
			((Time)mapWrapperLastAccessTime.get (key)).value = System.currentTimeMillis ();
	}
	
	/*** DEBUGGING ***/
	
	public static int getCount () {
		// Reads the size without the lock; meant for debugging output.
		return getMapStore ().mapWrappers.size ();
	}

	/**
	 * Returns Object[4] rows of key, wrapper, Long last access time and the comma-joined principal
	 * names, ordered by last access and then by key.
	 */
	public static Iterator getDebugInfo () {
		synchronized (getMapStore ()) {
			Iterator it = getMapStore ().mapWrappers.keySet ().iterator ();
			Comparator c = new Comparator () {
				public boolean equals (Object o) {return true;}
				public int compare (Object o1, Object o2) {
					Object[] a1 = ((Object[])o1);
					Object[] a2 = ((Object[])o2);
					// Ties on time fall back to the key because TreeSet treats a compare result of
					// 0 as a duplicate and would drop the row.
					int r = ((Comparable)a1[2]).compareTo (a2[2]);
					if (r != 0) return r;
					return ((String)a1[0]).compareTo ((String)a2[0]);
				}
			};
			Set global = new TreeSet (c);
		while (it.hasNext ()) {
			Object[] el = new Object[4];
			String mapInstanceKey= (String)it.next ();
			MapWrapper mapWrapper = (MapWrapper)getMapStore ().mapWrappers.get (mapInstanceKey);
			// Every key in mapWrappers has a Time, since _register puts both and every removal
			// path removes both.
			Long lastAccessTime = new Long (((Time)getMapStore ().mapWrapperLastAccessTime.get (mapInstanceKey)).value);
			List l = (List)getMapStore ().sessions.get (mapInstanceKey);
			StringBuffer sb = new StringBuffer (32);
			//mapWrappers registered without a session have no session list
			if (l != null) {
			Iterator itSession = l.iterator ();
			while (itSession.hasNext ()) {
				HttpSession session =(HttpSession)itSession.next ();
				try {
					//invalidated sessions or missing principals end up here
					String name = ((Principal)session.getAttribute ("user.principal")).getName ();
					sb.append (name).append (", ");
				} catch (Exception e) {
						sb.append ("invalid session, ");
				}
			}
			}
			if (sb.length () > 0) {
				// Drops the trailing ", ", so "a, b, " becomes "a, b".
				sb.setLength (sb.length () -2);
			}
			String principal = sb.toString ();
			el[0] = mapInstanceKey;
			el[1] = mapWrapper;
			el[2] = lastAccessTime;
			el[3] = principal;
			global.add (el);
		}
			return global.iterator ();
		}
	}
	
	/**
	 * Collects the keys whose session list holds a session with the same id as the given one.
	 */
	public static List getMapInstanceKeys (HttpSession session) {
		List keys= new ArrayList ();
		synchronized (getMapStore ()) {
			Iterator it1= getMapStore ().sessions.keySet ().iterator ();
			while (it1.hasNext ()) {
				String key= (String)it1.next ();
				Iterator it2= ((List)getMapStore ().sessions.get (key)).iterator ();
				while (it2.hasNext ()) {
					HttpSession asession= (HttpSession)it2.next ();
					if (asession.getId ().equals (session.getId ())) {
						keys.add (key);
					}
				}
			}
		}
		return keys;
	}
}
