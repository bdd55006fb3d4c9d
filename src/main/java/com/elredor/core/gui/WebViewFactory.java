package com.elredor.core.gui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

/**
 * Creates the web views of IDTKWebView.
 */
public class WebViewFactory
{
	/**
	 * Creates a web view with JavaScript enabled, drawn in a hardware layer if accelerated and in a
	 * software layer otherwise, and open to remote debugging if asked and the system allows it.
	 */
	public static WebView createWebView(Context ctx, boolean useAcceleratedWebView, boolean enableRemoteDebug)
	{
		WebView webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayerType(useAcceleratedWebView ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
		// The call exists from KitKat on, and it is static, so it opens every web view of the
		// application to debugging.
		if (enableRemoteDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
		return webView;
	}
}
