/*
 * Logs a user in through JAAS in the order the login service calls it. initialize stores the
 * subject and callback handler, and login reads the name and password through the handler and
 * checks them. On success login gathers the user's role principals into the roles field. commit
 * adds that set to the subject and logout removes it again, while abort drops it, so roles is the
 * state shared between the phases.
 */
package com.obbelio.map.auth;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.ProfilesRolesAgg;
import com.obbelio.map.security.Role;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The container login over the server's own user tables, that request.getUserPrincipal() comes
 * from: a JAAS login module, run by the container's JAAS login service (WEB-INF/jetty-env.xml,
 * WEB-INF/login.conf). The password is checked against the stored digest (StringUtil.digest); the
 * roles of the user (pnsProfilesRolesAgg) are added to the subject as PrincipalImpl.
 */
public class ProfileLoginModule implements LoginModule {

	/**
	 * Only these role names are tested at login, so a role that is missing from this array never
	 * reaches the subject.
	 */
	private static final String[] ROLES = {Role.SYSTEM_ADMINISTRATOR, Role.AUTHOR, Role.DATA_PUBLISHER,
		Role.KNOWN_USER, Role.CAN_EMBED_CODE};

	private Subject subject;
	private CallbackHandler callbackHandler;
	private Set<Principal> roles;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("login");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			callbackHandler.handle(new Callback[] {name, password});
			// If the handler leaves either value unset, the login fails before any profile lookup.
			if (name.getName() == null || password.getPassword() == null) {
				throw new FailedLoginException();
			}
			Profile profile = Profile.findByLogin(name.getName());
			// A profile with no stored password can't log in. Otherwise the stored value must
			// equal the digest of the typed password.
			if (profile == null || profile.getPassword() == null
					|| !profile.getPassword().equals(StringUtil.digest(new String(password.getPassword())))) {
				throw new FailedLoginException();
			}
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			throw (LoginException) new LoginException(e.toString()).initCause(e);
		}
		roles = new HashSet<Principal>();
		// The role check runs only after the password has matched, using a principal built from
		// the login name.
		Principal user = new PrincipalImpl(name.getName());
		for (String role : ROLES) {
			if (ProfilesRolesAgg.isUserInRole(user, role)) {
				roles.add(new PrincipalImpl(role));
			}
		}
		return true;
	}

	public boolean commit() {
		// Principals reach the subject only here, so a login that fails overall leaves the subject
		// untouched.
		subject.getPrincipals().addAll(roles);
		return true;
	}

	public boolean abort() {
		roles = null;
		return true;
	}

	public boolean logout() {
		// Only the role principals this module gathered are removed; after abort roles is null and
		// nothing is touched.
		if (roles != null) {
			subject.getPrincipals().removeAll(roles);
		}
		return true;
	}
}
