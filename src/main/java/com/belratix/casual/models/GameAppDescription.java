/*
 * Describes another game app. launchable asks CallCenter for the intent built from appLaunchUrl
 * and reports true only when that intent's action is ACTION_MAIN.
 */
package com.belratix.casual.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.belratix.base.activity.CallCenter;

public class GameAppDescription {

    public String name;
    public String appleId;
    public String iconImagePath;
    public String appLaunchUrl;
    public int notification;
    public boolean installed;

    public boolean launchable(Context context) throws ActivityNotFoundException{
        // Calling equals on the constant returns false for a null action instead of throwing.
        return Intent.ACTION_MAIN.equals(CallCenter.getGameAppIntent(context,appLaunchUrl).getAction());
    }
}
