package com.elredor.core.framework;

public class NativeWebUtils
{
	public void init()
	{
	}

	public void end()
	{
	}

	public String combineURL(String baseURL, String relativeURL)
	{
		return null;
	}

	public void openURL(String url)
	{
	}
}
