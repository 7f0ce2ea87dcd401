package com.belratix.base;

/**
 * A notice from the server shown in a dialog; action is the selector its button runs.
 */
public class DisplayNotice extends ModelObject {

    public String action;
}
