package com.obbelio.map;

import com.obbelio.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Exposes the configured locales to the header page.
 */
public class HeaderAction extends Action {

	/**
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 * 
	 * @exception Exception if the application business logic throws
	 *  an exception
	 */
	@Override
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		
		String[] localesString = Tools.getString("locales", "de,en,fr").split("[,]");
		List<LocaleBean> locales = new ArrayList<LocaleBean>();
		for(String localeString : localesString) {
			locales.add(new LocaleBean(new Locale(localeString)));
		}
		request.setAttribute("locales", locales);

		return mapping.findForward("default");
	}

	public static class LocaleBean {
		private Locale locale;
		public LocaleBean(Locale locale) {
			this.locale = locale;
		}

		public String getLanguage() {
			return locale.getLanguage();
		}
		
		public String getDisplayLanguage() {
			return locale.getDisplayLanguage(locale).substring(0,1).toUpperCase() + locale.getDisplayLanguage(locale).substring(1);
		}
	}
}
