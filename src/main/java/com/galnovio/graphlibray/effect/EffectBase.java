/*
 * Native effect entry point. Its static block runs once, after NativeBase's block has loaded the
 * libraries, and copies the filter assets before telling native code where they are.
 */
package com.galnovio.graphlibray.effect;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.jni.NativeBase;

public class EffectBase extends NativeBase {

	static {
		FilterManager.getInstance().initFilters();
		setFilterPath(FilterManager.filterPath);
	}
	
	public native void applyEffect(long inputAddr, long ouputAddr, int type);

	public native static void setFilterPath(String path);
}
