/*
 * Command that looks up the visual description of one element of a theme. Callers set the theme
 * and an id, call execute, then read getVisualDescription. The meaning of id depends on the
 * theme's type. reset changes nothing, so an earlier result stays in place when the theme matches
 * none of the branches.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.tools.themes.server.SetStyleCommand;
import com.obbelio.map.tools.themes.server.ThemeClass;
import com.obbelio.servlets.Command;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

public class GetVisualDescriptionCommand implements Command {
	private ThemeLayer theme = null;
	private int id = -1;
	private VisualDescription visualDescription = null;
    private Locale locale = null;

	public GetVisualDescriptionCommand(Locale locale) {
        this.locale = locale;
    }

    public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			throw new IOException("Command not ready");
		}

		if(theme instanceof GradSymbol) {
			// For a graduated symbol, id 1 selects the main symbol and any other id selects the
			// inflection symbol. The inflection symbol is made on first use as a blue clone of the
			// main symbol and stored on the theme, so later calls get that same symbol back.
			if(id == 1) {
				visualDescription = ((GradSymbol)theme).getVisualDescription();
			} else {
				if(((GradSymbol)theme).getInflectSymbol() == null) {
					Symbol inflectSymbol = (Symbol)((GradSymbol)theme).getVisualDescription().getSymbol().clone();
					inflectSymbol.setColor(Color.blue.getRGB());
					((GradSymbol)theme).setInflectSymbol(inflectSymbol);
				}

				visualDescription = new VisualDescription(null, null, null, ((GradSymbol)theme).getInflectSymbol());
			}
		} else if(theme instanceof IndividualValue || theme instanceof RangedTheme) {
            SetStyleCommand cmd = new SetStyleCommand();
            cmd.setLocale(locale);
            cmd.setTheme(theme);
			cmd.execute();
			Vector classes = cmd.getClasses();
			// Here id indexes the classes that SetStyleCommand builds, so it must run from 0 to
			// the class count minus one; with the default of -1, elementAt throws.
			visualDescription = ((ThemeClass)classes.elementAt(id)).getVisualDescription();
		} else if(theme instanceof SymbolTheme) {
			visualDescription = new VisualDescription(((SymbolTheme)theme).getStyleBrush(id), null, null, null);
		}
	}

	public boolean isReadyToCallExecute() {
		if(theme != null) {
			return true;
		}


		return false;
	}

	public void reset() {
	}

	public ThemeLayer getTheme() {
		return theme;
	}

	public void setTheme(ThemeLayer theme) {
		this.theme = theme;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public VisualDescription getVisualDescription() {
		return visualDescription;
	}

	public void setVisualDescription(VisualDescription visualDescription) {
		this.visualDescription = visualDescription;
	}
}
