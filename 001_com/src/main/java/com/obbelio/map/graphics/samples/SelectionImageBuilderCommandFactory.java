/*
 * Maps "symbol", "pen" and "pattern" to a new builder of the matching kind; any other value
 * throws, and a null type throws NullPointerException at equals.
 */
package com.obbelio.map.graphics.samples;

public class SelectionImageBuilderCommandFactory {
	public static AbstractSelectionImageBuilderCommand create(String type)
			throws Exception {
		AbstractSelectionImageBuilderCommand cmd = null;
		if (type.equals("symbol")) {
			cmd = new SymbolSelectionImageBuilderCommand();
		} else if (type.equals("pen")) {
			cmd = new LineSelectionImageBuilderCommand();
		} else if (type.equals("pattern")) {
			cmd = new PatternSelectionImageBuilderCommand();
		} else {
			throw new Exception(
					"SelectionImageBuilderCommandFactory.create.TypeException : "
							+ type);
		}
		return cmd;
	}

}
