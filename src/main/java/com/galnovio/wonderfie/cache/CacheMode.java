/*
 * Holds two bit-flag cache mode constants, 0x01 and 0x02, and an array of both.
 */
package com.galnovio.wonderfie.cache;

/**
 * 缓存使用模式。<br>
 *
 */
final class CacheMode {
	
	public static final int MODE_FIRST = 0x01;
	public static final int MODE_SECOND = MODE_FIRST << 1;
	
	private static final int[] MODES = new int[] { MODE_FIRST, MODE_SECOND };

	protected CacheMode(){}
}
