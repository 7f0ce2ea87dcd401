/*
 * Schedules a named task by wall-clock time: fireTime is in milliseconds, while delay and interval
 * are in seconds. fire runs the task, on the UI thread when asked, and fireIfReady does so once
 * fireTime has passed. Afterwards fire either moves fireTime on by one interval or marks the
 * selector invalid.
 */
package com.belratix.base.controllers.helpers;

import com.belratix.base.RootAppBase;

public class GameLoopTimerSelector
{
    public static final int MAX_FRAMES_TO_CATCH_UP = 4;

    public boolean isValid;
    public double fireTime;
    public double repeatInterval;
    public String name;
    public Runnable task;
    public boolean runInUiThread;

    // Factories
    public static GameLoopTimerSelector timerSelectorWithNoParams(String name, Runnable task, double delay, boolean runInUiThread) {
        // An interval of 0 makes a one-shot selector that becomes invalid after its first fire.
        return timerSelector(name, task, delay, 0, runInUiThread);
    }
    
    public static GameLoopTimerSelector timerSelector(String name, Runnable task, double delay, double interval, boolean runInUiThread) {
        return new GameLoopTimerSelector(name, task, delay, interval, runInUiThread);
    }

    public GameLoopTimerSelector(String name, Runnable task, double delay, double interval, boolean runInUiThread)
    {
        // A null name gets a generated name built from the hash code.
        this.name = (name == null ? "UnnamedTimer_" + String.valueOf(this.hashCode()) : name);
        this.task = task;
            
        isValid = true;
        fireTime = System.currentTimeMillis() + 1000 * delay;
        repeatInterval = interval;

        this.runInUiThread = runInUiThread;
    }

    
    public void fire()
    {
        if (runInUiThread) {
            if (RootAppBase.isCurrentUIThread()) {
                task.run();
            } else {
                // A posted task runs later, but the rescheduling below happens immediately.
                RootAppBase.runOnUiThread(task);
            }
        } else {
            task.run();
        }
        
        // If the task, run inline, marked this selector invalid, it is not rescheduled.
        if (isValid && isRepeating()) {
            repeatSelector();
        } else {
            isValid = false;
        }
    }

    public void fireIfReady() {
        double timeFromNow = fireTime - System.currentTimeMillis();
        if (timeFromNow <= 0) {
            fire();
        }
    }
    
    public boolean isRepeating()
    {
        return repeatInterval > 0;
    }
    public void repeatSelector()
    {
        if (isRepeating())
        {
            isValid = true;
            double currentTime = System.currentTimeMillis();
            double repeatMilli = repeatInterval * 1000;
            // A selector more than 4 intervals behind skips ahead; otherwise one interval is
            // added, so missed runs are caught up one at a time. With a 1 s interval and fireTime
            // 10000: at now 13500 it becomes 11000 and is ready again at once; at now 15000 it
            // resets to 16000.
            if (fireTime < (currentTime - MAX_FRAMES_TO_CATCH_UP * repeatMilli))
            {
                //reset next run time
                fireTime = currentTime + repeatMilli;
            }
            else
            {
                //set next run time
                fireTime = fireTime + repeatMilli;
            }
        }
    }
}
