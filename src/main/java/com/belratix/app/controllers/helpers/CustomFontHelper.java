/*
 * Empty class in the controller helpers package; it declares no members.
 */
package com.belratix.app.controllers.helpers;

public class CustomFontHelper {
}
