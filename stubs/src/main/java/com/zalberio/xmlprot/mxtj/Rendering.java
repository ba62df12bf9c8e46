/* Stand-in for the mapping engine: the rendering quality asked of a renderer. */
package com.zalberio.xmlprot.mxtj;

public enum Rendering
{
	DEFAULT, SPEED, QUALITY
}
