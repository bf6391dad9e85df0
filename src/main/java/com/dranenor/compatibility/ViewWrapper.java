/*
 * Lets callers set a view's layer type and read the layer-type constants on any Android version. A
 * static initializer picks one ViewInterface implementation by SDK_INT. From API 11 up, calls go
 * to View.setLayerType and View's own constants; below that, setLayerType only logs and the
 * constants are fixed numbers. Each public static method forwards to that single chosen instance,
 * sWrap.
 */
package com.dranenor.compatibility;

import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.View;

/**
 * 
 * Layer type compatibility wrapper
 *
 */
public class ViewWrapper {
	private static final String TAG = "ViewWrapper";
	private static interface ViewInterface {
		void setLayerType(View view, int layerType, Paint paint);
		int LAYER_TYPE_SOFTWARE();
		int LAYER_TYPE_HARDWARE();
		int LAYER_TYPE_NONE();
	}
	
	/**
	 * Returns 0, 1 and 2, the values View uses for none, software and hardware, so callers get the
	 * same numbers on old versions.
	 */
	private static class ViewWrapperPre11 implements ViewInterface {
		public void setLayerType(View view, int layerType, Paint paint) {
			Log.v(TAG, "setLayerType not available pre 11");
		}
		public int LAYER_TYPE_SOFTWARE() {
			return 1;
		}
		public int LAYER_TYPE_HARDWARE() {
			return 2;
		}
		public int LAYER_TYPE_NONE() {
			return 0;
		}
	}
	
	private static class ViewWrapperMain implements ViewInterface {
		public void setLayerType(View view, int layerType, Paint paint) {
			view.setLayerType(layerType, paint);
		}
		public int LAYER_TYPE_SOFTWARE() {
			return View.LAYER_TYPE_SOFTWARE;
		}
		public int LAYER_TYPE_HARDWARE() {
			return View.LAYER_TYPE_HARDWARE;
		}
		public int LAYER_TYPE_NONE() {
			return View.LAYER_TYPE_NONE;
		}
	}
	
	public static void setLayerType(View view, int layerType, Paint paint) {
		sWrap.setLayerType(view, layerType, paint);
	}
	public static int LAYER_TYPE_SOFTWARE() {
		return sWrap.LAYER_TYPE_SOFTWARE();
	}
	public static int LAYER_TYPE_HARDWARE() {
		return sWrap.LAYER_TYPE_HARDWARE();
	}
	public static int LAYER_TYPE_NONE() {
		return sWrap.LAYER_TYPE_NONE();
	}
	
	/**
	 * Declared after the methods, but the static initializer runs at class load, before any static
	 * method can use it.
	 */
	private static ViewInterface sWrap = null;
	static {
		if(Build.VERSION.SDK_INT >= 11) {
			sWrap = new ViewWrapperMain();
		} else {
			sWrap = new ViewWrapperPre11();
		}
	}
}
