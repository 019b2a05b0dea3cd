/*
 * Holds one integer layout identifier, assigned once in a static initializer.
 */
package com.norledor.forscancore;

public final class LayoutIdConstants
{
	public final static int layoutId;
	static
	{
		layoutId = 2131558401;
	}
}
