package com.belratix.base.activity;

/**
 * Marks the long-lived bottom page of the app (the home screen), over which the other pages are
 * started and on which the exit dialog is built.
 */
public interface BackgroundActivity {
}
