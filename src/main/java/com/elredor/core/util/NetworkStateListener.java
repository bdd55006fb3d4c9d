package com.elredor.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elredor.core.framework.NativeApplication;

/**
 * Hears the connectivity changes that SystemInfo registers it for and tells the application's
 * SystemInfo whether the device is connected now.
 */
public class NetworkStateListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as not connected, as in SystemInfo.isDeviceOnline().
		final boolean connected = networkInfo != null && networkInfo.isConnected();

		NativeApplication.getInstance().getSystemInfo().notifyNetworkStatusChanged(connected);
	}
}
