package com.elredor.core.framework;

import android.app.Application;

import java.util.HashMap;

public class IDTKApplication extends Application
{
	public static interface ApplicationEventListener
	{
		public void onAppCreated(Application application, HashMap<String, Object> data);

		public void onAppDestroyed();
	}
}
