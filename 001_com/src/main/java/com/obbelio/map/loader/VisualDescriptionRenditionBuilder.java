/*
 * Converts a VisualDescription into a Rendition. When the description carries a style string, each
 * method returns RenditionFactory.createFromMapBasic of that string and ignores the separate
 * parts. Otherwise a new RenditionImpl is filled by the part builders, which are created once in
 * the constructor and reused on every call. Each builder is handed the shared rendition and its
 * part before build, so builders applied later can overwrite keys set earlier.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

public class VisualDescriptionRenditionBuilder {

	private VisualDescription vd = null;

	private int resolution = -1;

	private SymbolRenditionBuilder symbolBuilder;

	private BrushRenditionBuilder brushBuilder;

	private PenRenditionBuilder penBuilder;

	private LineRenditionBuilder lineBuilder;

	public VisualDescriptionRenditionBuilder(int resolution,
			VisualDescription vd) {
		this.vd = vd;
		this.resolution = resolution;

		symbolBuilder = new SymbolRenditionBuilder(resolution);
		brushBuilder = new BrushRenditionBuilder(resolution);
		penBuilder = new PenRenditionBuilder(resolution);
		lineBuilder = new LineRenditionBuilder(resolution);
	}

	/**
	 * Applies every present part in the order symbol, brush, pen, line. The symbol is skipped
	 * unless it also has a font, unlike getSymbolRendition, which only needs the symbol.
	 */
	public Rendition getRendition() throws Exception {

		if(vd.getStyle()!=null){

			return RenditionFactory.createFromMapBasic(vd.getStyle());
		}

			Rendition rendition = new RenditionImpl();

			if (vd.getSymbol() != null && vd.getSymbol().getFont() != null) {
				symbolBuilder.setRendition(rendition);
				symbolBuilder.setSymbol(vd.getSymbol());

				symbolBuilder.build();
			}

			if (vd.getBrush() != null) {
				brushBuilder.setBrush(vd.getBrush());
				brushBuilder.setRendition(rendition);

				brushBuilder.build();
			}
			if (vd.getPen() != null) {
				penBuilder.setPen(vd.getPen());
				penBuilder.setRendition(rendition);

				penBuilder.build();
			}

			if (vd.getLine() != null) {
				lineBuilder.setLine(vd.getLine());
				lineBuilder.setRendition(rendition);

				lineBuilder.build();
			}
		return rendition;
	}

	/**
	 * Only brush and pen are applied; symbol and line are ignored even when present.
	 */
	public Rendition getRegionRendition() throws Exception {

		if(vd.getStyle()!=null){

			return RenditionFactory.createFromMapBasic(vd.getStyle());

		}

		Rendition rendition = new RenditionImpl();

			if (vd.getBrush() != null) {
				brushBuilder.setBrush(vd.getBrush());
				brushBuilder.setRendition(rendition);

				brushBuilder.build();
			}
			if (vd.getPen() != null) {
				penBuilder.setPen(vd.getPen());
				penBuilder.setRendition(rendition);

				penBuilder.build();
			}

		return rendition;
	}

	/**
	 * Only the line part is applied, so a description with just a pen yields an empty rendition.
	 */
	public Rendition getLineRendition() throws Exception {

	   if(vd.getStyle()!=null){

		   return RenditionFactory.createFromMapBasic(vd.getStyle());

	   }
	    Rendition rendition = new RenditionImpl();

		if (vd.getLine() != null) {
			lineBuilder.setLine(vd.getLine());
			lineBuilder.setRendition(rendition);

			lineBuilder.build();
		}
		return rendition;
	}

	public Rendition getSymbolRendition() throws Exception {
		if(vd.getStyle()!=null){

			return RenditionFactory.createFromMapBasic(vd.getStyle());
		}
		Rendition rendition = new RenditionImpl();

		Symbol symbol = vd.getSymbol();

		if (symbol != null) {
			symbolBuilder.setRendition(rendition);
			symbolBuilder.setSymbol(symbol);
			symbolBuilder.build();
		}
		return rendition;
	}

	private void onlyOne(int type) {

		if (type == 1) {
			vd.setBrush(null);
			vd.setLine(null);
			vd.setPen(null);
		} else if (type == 2) {
			vd.setSymbol(null);
			vd.setPen(null);
			vd.setBrush(null);
		} else if (type == 3) {
			vd.setLine(null);
			vd.setSymbol(null);
		}
	}

}
