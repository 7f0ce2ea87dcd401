package com.belratix.dolphin.motionLib;

/**
 * Kind of a MotionContainer; a MotionComposition marks itself kComposition.
 */
public enum MotionContainerType {
	kComposition
}
