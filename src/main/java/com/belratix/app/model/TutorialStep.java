/*
 * Data for one tutorial step: dialog image and text at an x,y position, whether input is blocked,
 * an optional arrow with its own position, and a display time. It also holds an action type, an
 * action string and a context list.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;

import java.util.List;

public class TutorialStep extends ModelObject {
	public String dialogImage, text;
	public float x, y;
	public boolean blockInput;
	public String arrowName;
	public float arrowX, arrowY;
	public float displayTime;
	public enum TutorialActionType {
		TutorialActionNone,
		TutorialActionTypePressSwap,
		TutorialActionTypeFire,
		TutorialActionTypeBank,
		TutorialActionTypeChoosePowerUp,
		TutorialActionShowDialog,
		TutorialActionTap
	}
	public TutorialActionType actionType;
	public String action;
	public List<Object> context;
}
