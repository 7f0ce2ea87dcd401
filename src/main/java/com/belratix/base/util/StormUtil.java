/*
 * Static debugging helpers: S8Assert takes a condition and a message but has an empty body, and
 * dumpAllThreads writes thread stacks to the log.
 */
package com.belratix.base.util;

import android.util.Log;

import java.util.Map;

public class StormUtil
{
    public static void S8Assert(boolean expression, String message)
    {
    }

    /**
     * Logs only threads in the RUNNABLE state, each stack framed by banner lines with the thread
     * name under the tag "S8Memory"; blocked or waiting threads are skipped.
     */
    public static void dumpAllThreads()
    {
    	String TAG = "S8Memory";
        Map<Thread, StackTraceElement[]>  stackMap = Thread.getAllStackTraces();

        for (Thread thread : stackMap.keySet())
        {
            StackTraceElement[] element = stackMap.get(thread);
            
            Thread.State tState = thread.getState();
            
            if (tState == Thread.State.RUNNABLE)
            {
            	Log.d(TAG, "***************************     " + thread.getName() + "      ******************");
            	
            	for (StackTraceElement stackTraceElement : element)
            	{
            		Log.d(TAG, stackTraceElement.toString());
            	}
            	Log.d(TAG, "---------------------------     " + thread.getName() + "      -------------------");
            }

        }
        
        Log.d(TAG, "\n\n\n\n\n\n\n");
    }
}
