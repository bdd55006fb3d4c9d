package com.elredor.core.framework;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.elredor.core.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The web utilities the engine calls: combining urls and opening a url with the application that
 * views it. It is given no activity; openURL uses the application's current one.
 */
public class NativeWebUtils
{
	/**
	 * The flag only checks that init and end alternate; combineURL and openURL never read it.
	 */
	private boolean initialized = false;

	public void init()
	{
		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized web utils.");
		}

		this.initialized = true;
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized web utils.");
		}

		this.initialized = false;
	}

	/**
	 * Resolves the relative url against the base url as a browser does: "..", an absolute path or
	 * an absolute url in relativeURL are honoured, and the base's query is dropped. A base that is
	 * not a url leaves relativeURL as it is.
	 */
	public String combineURL(String baseURL, String relativeURL)
	{
		try
		{
			final URL url = new URL(new URL(baseURL), relativeURL);
			final String combined = url.toString();
			// toString() leaves out an empty authority with its "//", so "file:///a/b" would become
			// "file:/a/b", which IDTKWebView does not take for an asset url; the "//" is put back.
			if ("".equals(url.getAuthority()))
			{
				return url.getProtocol() + "://" + combined.substring(url.getProtocol().length() + 1);
			}
			return combined;
		}
		catch (MalformedURLException e)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "Could not combine " + baseURL + " and " + relativeURL + ": " + e.getMessage());
			// Also reached when relativeURL names an unknown protocol.
			return relativeURL;
		}
	}

	/**
	 * Opens the given url in the application that views it. A url that nothing can view is only
	 * logged.
	 */
	public void openURL(String url)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try
		{
			// Only a missing viewer is caught; any other failure of startActivity reaches the
			// caller.
			NativeApplication.getInstance().getActivity().startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "No application can open " + url);
		}
	}
}
