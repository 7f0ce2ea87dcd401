/*
 * Static helpers run scale animations on a view, taking duration and start delay in seconds and
 * converting them to milliseconds. scaleIn grows the view from nothing to full size, and scaleOut
 * shrinks it back to nothing. No pivot is set, so each one scales about the view's top-left
 * corner.
 */
package com.belratix.app.contextmenuviews.radialcontextmenuview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.belratix.app.model.GameContext;

public class RadialContextMenuAnimation
{
    protected static Animation setupAnimationGroup(View animationView, float animationDuration, float startTime){
        return null;
    }
    
    public static void scalePopIn(View animationView,float animationDuration, float startTime)
    {
    }
    
    public static void scalePopOut(View animationView,float animationDuration, float startTime)
    {
    }
    
    public static void scaleIn(View animationView,float animationDuration, float startTime)
    {
    	
    	ScaleAnimation anim = new ScaleAnimation(0,1,0,1);
    	// Seconds become milliseconds by truncation: 0.25 gives 250, and any value under 0.001
    	// gives 0.
    	anim.setDuration((int)(animationDuration*1000));
    	// The start is delayed from when the animation starts by startTime.
    	anim.setStartOffset((int)(startTime*1000));
    	animationView.startAnimation(anim);
    }
    
    public static void scaleOut(View animationView,float animationDuration, float startTime)
    {
    	// This reverses scaleIn. Fill-after is left unset, so the view shows at its normal size
    	// again once the animation ends.
    	ScaleAnimation anim = new ScaleAnimation(1,0,1,0);
    	anim.setDuration((int)(animationDuration*1000));
    	anim.setStartOffset((int)(startTime*1000));
    	animationView.startAnimation(anim);
    }
    
}
