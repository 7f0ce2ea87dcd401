/*
 * Handles a tap on a promoted app. If a launcher activity exists in the package named by
 * appHandler, the engagement URL (with an optional location parameter) is requested; otherwise the
 * install URL is. In both cases startGameApp is then called with appHandler. launchable decides
 * the branch, executeTouchActionFromLocation builds the URL, and accessUrl sends it as a GET on
 * its own thread without reading the reply.
 */
package com.belratix.base.promotion.model;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belratix.base.RootAppBase;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ExecutablePromotionAd
{
	public int      appleAppId;
	public String   appHandler;
    public String   engagementUrl;
	public String   installUrl;

	public boolean launchable()
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(this.appHandler);

	    // Asks the package manager for launcher activities restricted to appHandler's package; a
	    // non-empty result means the app is installed and can be launched.
	    List<ResolveInfo> ris = RootAppBase.instance().getPackageManager().queryIntentActivities(mainIntent, 0);

	    return ris != null && ris.size() > 0;
	}

	public void executeTouchAction()
	{
		executeTouchActionFromLocation("");
	}

	public void accessUrl(String finalUrl)
	{
		final HttpClient httpClient = new DefaultHttpClient();
		if (finalUrl != null)
		{
			final HttpUriRequest request = new HttpGet(finalUrl);
			// The GET runs on a new thread so the caller is not blocked; the response is
			// discarded, and the finally block shuts down this single-use client whether or not
			// the request succeeded.
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						httpClient.execute(request);
					}
					catch (Exception e)
					{
					}
					finally
					{
						httpClient.getConnectionManager().shutdown();
					}
				}
			}.start();
		}
	}

	public void executeTouchActionFromLocation(String location)
	{
		String finalUrl = null;
		// When the app is launchable but engagementUrl is null or empty, finalUrl stays null and
		// accessUrl sends nothing, though startGameApp still runs.
		if (launchable())
		{
			if(this.engagementUrl != null && this.engagementUrl.length() != 0) {
                finalUrl = this.engagementUrl;
                // Append the location as a query parameter, respecting any existing query string.
                if(location != null && location.length() != 0) {
                    // For example, an engagement URL ending in e?a=1 with location shop becomes
                    // e?a=1&location=shop, while one ending in e becomes e?location=shop.
                    if(this.engagementUrl.indexOf('?') > 0) {
                        finalUrl = String.format("%s&location=%s", finalUrl, location);
                    } else {
                        finalUrl = String.format("%s?location=%s", finalUrl, location);
                    }
                }
            }
		}
		else
		{
			finalUrl = installUrl;
		}

		accessUrl(finalUrl);
		RootAppBase.instance().startGameApp(appHandler);
	}
}
