package com.belratix.dolphin.motionLib;

/**
 * Kind of a motion element: a symbol instance placed on a layer's key frame, or the bitmap
 * inside a symbol item.
 */
public enum MotionElementType {
	kSymbolInstance,
	kBitmapInstance
}
