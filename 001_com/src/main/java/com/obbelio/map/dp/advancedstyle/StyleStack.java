package com.obbelio.map.dp.advancedstyle;

import java.util.Stack;

/**
 * A stack that includes a method to reverse its order.
 *
 */
class StyleStack extends Stack {
	
	/**
	 * Drains this stack: afterwards it is empty, and the returned stack holds the elements in
	 * reverse order.
	 */
	StyleStack reverse(){
		StyleStack reversedStack = new StyleStack();
		while(size()>0){
			reversedStack.push(pop());
		}
		return reversedStack;
	}

}
