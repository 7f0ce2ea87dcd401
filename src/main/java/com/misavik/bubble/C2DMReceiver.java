/*
 * Subclasses the C2DM base receiver without adding any behavior of its own.
 */
package com.misavik.bubble;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
}
