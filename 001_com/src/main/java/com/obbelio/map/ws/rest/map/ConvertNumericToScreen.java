/*
 * Parses comma-separated xs and ys into parallel double arrays. These are passed with the map
 * instance key and the serializer to MapFacade.convertNumericToScreen, and the result is printed
 * with the serializer's content type.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConvertNumericToScreen extends Method {

	public ConvertNumericToScreen() {
		super(RETURNTYPES_JSON_NATIVE, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		IParams params = parse(request, IParams.class);

		String[] xs = params.xs().split("[,]");
		String[] ys = params.ys().split("[,]");
		// Extra ys are ignored, so with xs "1,2" and ys "3,4,5" the points (1,3) and (2,4) are
		// converted. An empty entry such as "1,,2" makes parseDouble throw NumberFormatException.
		if (ys.length < xs.length) {
			throw new IllegalArgumentException("ys has fewer entries than xs");
		}
		double[] dxs = new double[xs.length];
		double[] dys = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			dxs[i] = Double.parseDouble(xs[i]);
			dys[i] = Double.parseDouble(ys[i]);
		}
		print(response, MapFacade.get().convertNumericToScreen(
				params.mapInstanceKey(), dxs, dys, serializer),
				serializer.getContentType());
	}

	/**
	 * This returns the same JSON-native types that the constructor passes to the base class.
	 */
	@Override
	public String[] getReturnTypes() {
		return RETURNTYPES_JSON_NATIVE;
	}

	private interface IParams extends IBaseParams {

		String unit();

		String output();

		@Override
		String mapInstanceKey();

		String xs();

		String ys();
	}
}
