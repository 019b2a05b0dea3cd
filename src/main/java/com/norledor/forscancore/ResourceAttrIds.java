/*
 * Holds four integer attribute identifiers as static final constants, assigned once in a static
 * initializer when the class loads.
 */
package com.norledor.forscancore;

public final class ResourceAttrIds {

	public static final int attrPrimary;
	public static final int attrSecondary;
	public static final int attrIconSize;
	public static final int attrIconTint;
	
	static
	{
		attrPrimary = 2130771982;
		attrSecondary = 2130771983;
		attrIconSize = 2130771986;
		attrIconTint = 2130771987;
	}
	
}
