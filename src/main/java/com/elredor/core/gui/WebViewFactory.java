package com.elredor.core.gui;

import android.content.Context;
import android.webkit.WebView;

public class WebViewFactory
{
	public static WebView createWebView(Context ctx, boolean useAcceleratedWebView, boolean enableRemoteDebug)
	{
		WebView webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}
}
