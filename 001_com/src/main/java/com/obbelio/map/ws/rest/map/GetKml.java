/*
 * Serves a map as a downloadable KML file. The map instance key is taken from the request, or is
 * borrowed from the "default" pool when a workspaceKey is given. The base URL is built from the
 * request's scheme, Host header and context path before MapFacade.getKml is called. The
 * GoogleEarthService bean names the attachment. The finally block returns any borrowed key to the
 * pool.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.tools.exportkml.server.GoogleEarthService;
import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.MissingParameterException;
import com.obbelio.util.SpringContextUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class GetKml extends Method {

	private static final Log log = LogFactory
			.getLog(GetKml.class);

	public GetKml() {
		super(RETURNTYPES_BYTES, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		IParams params = parse(request, IParams.class);

		// If the accessor throws MissingParameterException, the exception is swallowed and the key
		// stays null, so a workspace request can still supply the key below.
		String mapInstanceKey = null;
		try {
			mapInstanceKey = params.mapInstanceKey();
		} catch (MissingParameterException e) {

		}
		ApplicationContext ctx = SpringContextUtil.getApplicationContext();
		GoogleEarthService service = ctx.getBean("googleEarthService",
				GoogleEarthService.class);
		// A workspaceKey overrides any mapInstanceKey that was passed.
		if (params.workspaceKey() != null) {
			MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry
					.get().getMapInstanceKeyPools().get("default");
			mapInstanceKey = pool.getMapInstanceKey(params.workspaceKey());
		}

		try {
			String urlBase = request.getScheme() + "://"
					+ request.getHeader("HOST") + request.getContextPath();
			// Only the exact string "true" turns on privateToken, while parseBoolean below also
			// accepts "TRUE".
			boolean privateToken = "true".equals(request
					.getParameter("privateToken"));
			String transparency = request.getParameter("transparency");

			MapStore.getMapWrapper(mapInstanceKey);
			boolean transparent = Boolean.parseBoolean(request.getParameter("transparent"));

			String result = MapFacade.get().getKml(mapInstanceKey, urlBase,
					privateToken, transparency, transparent, serializer);

			response.setContentType("application/vnd.google-earth.kml+xml");
			// served as an attachment so the file is downloaded
			response.addHeader("Content-Disposition", "attachment;filename=\"" + service.getFilename(mapInstanceKey) + ".kml\"");

			print(response, result);
		} finally {
			// The key borrowed for the workspace is released even when KML generation or printing
			// throws.
			if (params.workspaceKey() != null) {
				MapInstanceKeyPool pool = MapInstanceKeysPoolsRegistry
						.get().getMapInstanceKeyPools().get("default");
				pool.releaseMapInstanceKey(params.workspaceKey(),
						mapInstanceKey);
			}
		}
	}

	private interface IParams  {
		String workspaceKey();

		String mapInstanceKey();

		String output();
	}
}
