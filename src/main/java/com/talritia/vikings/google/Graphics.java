package com.talritia.vikings.google;

/**
 * J2ME anchor constants used by the touch menus.
 */
public class Graphics {
	/**
	 * Values are single bits and can be ORed; drawImage also reads 8 and 64.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
}
