package com.elredor.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.framework.SystemInfo;

/**
 * Hears the connectivity changes that SystemInfo registers it for and tells the application's
 * SystemInfo whether the device is connected now.
 */
public class NetworkStateListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent's contents are not read. The state is queried again on every broadcast.
		NativeApplication.getInstance().getSystemInfo().notifyNetworkStatusChanged(SystemInfo.isDeviceOnline());
	}
}
