/*
 * Holds a single constant version string for display.
 */
package io.dcloud.appstream;

public class Version
{
	/**
	 * 显示版本编号
	 */
	public final static String Version = "1.0.0.20710";
}
