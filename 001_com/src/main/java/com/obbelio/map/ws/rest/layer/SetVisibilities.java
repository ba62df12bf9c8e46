/*
 * Applies layer and label visibility changes sent as two JSON array strings. Each visibility
 * element supplies an "id" and a boolean "visibility", and each label element an "id" and a
 * "labelVisibility". All layer visibilities are set first, then all label visibilities, and "ok"
 * is printed only after both loops finish.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetVisibilities extends Method {

	private static final Log log = LogFactory
			.getLog(SetVisibilities.class);

	public SetVisibilities() {
		super(RETURNTYPES_JSON,	IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request, HttpServletResponse response,
			ISerializer serializer) throws Exception {
		log.debug("execute()");
		IParams params = parse(request, IParams.class);
		try {
			// set visibility
			JSONArray visibilities = JSONArray.fromObject(params.visibilities());
			Iterator it = visibilities.iterator();
			while (it.hasNext()) {
				// The cast fails if an element is not a JSON object, such as in [true], and
				// getString or getBoolean throws when the key is absent.
				JSONObject elem = (JSONObject) it.next();
				LayerFacade.get().setVisible(
						params.mapInstanceKey(),
						elem.getString("id"), elem.getBoolean("visibility"));
			}
			// set labels
			JSONArray labelVisibilities = JSONArray.fromObject(params.labelVisibilities());
			Iterator it1 = labelVisibilities.iterator();
			while (it1.hasNext()) {
				JSONObject elem = (JSONObject) it1.next();
				LayerFacade.get().setLabelVisibility(
						params.mapInstanceKey(),
						elem.getString("id"), elem.getBoolean("labelVisibility"));
			}
			print(response, "ok");
		} catch (Throwable e) {
			log.error("", e);
			throw new Exception(e);
		}
	}

	private interface IParams extends IBaseParams {
		String visibilities();

		String labelVisibilities();

		String output();
	}
}
