/*
 * Models an avatar whose animation requests are forwarded to its BubbleAvatarDriveStar view. That
 * view must be the associated view, or the casts fail. The throw, win and lose calls also record
 * the matching AvatarState. Idle start and cancel leave the state unchanged, so state stays null
 * until one of the other calls runs.
 */
package com.belratix.app.model;

import com.belratix.app.views.BubbleAvatarDriveStar;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.geometry.Vertex;

public class BubbleAvatar extends BubbleDriveModel
{
    public static enum AvatarState
    {
        AvatarStateIdle, AvatarStateThrowing, AvatarStateWin, AvatarStateLose
    }

    public AvatarState state;

    public BubbleAvatar()
    {
        super();
        // Created here so that setPosition can write into it without a null check.
        this.position = Vertex.make();
    }

    public void registerForNotifications()
    {
    }

    public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification n)
    {
    }

    @Override
    public void dealloc()
    {
        // Removes this object as an observer before the base model is torn down.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.dealloc();
    }

    public void startThrow(float time)
    {
        BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
        driveStar.startThrow(time);
        this.state = AvatarState.AvatarStateThrowing;
    }

    public void cancelIdle()
    {
        BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
        driveStar.cancelIdle();
    }

    public void startIdle(float animationSpeed)
    {
        BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
        driveStar.startIdle(animationSpeed);
    }

    public void startWin()
    {
        BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
        // The win animation is started with the argument 1 in every case.
        driveStar.startWin(1);
        this.state = AvatarState.AvatarStateWin;
    }

    public void startLose()
    {
        BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
        driveStar.startLose();
        this.state = AvatarState.AvatarStateLose;
    }


    public Vertex position;

    public void setPosition(Vertex position_)
    {
        // An equal position is ignored, so the view is updated only on a real change. The new
        // value is written into the existing vertex with set instead of replacing the reference.
        if (!(this.position.equals(position_))) {
            this.position.set(position_);

            BubbleAvatarDriveStar driveStar = (BubbleAvatarDriveStar) this.associatedView();
            driveStar.setPosition(position_);
        }

    }

}
