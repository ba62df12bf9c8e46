/*
 * Empty marker interface that declares no methods and adds no behavior.
 */
package com.obbelio.map.om;

public interface DataBindable {}
