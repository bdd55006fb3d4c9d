/*
 * Initializes the Crittercism library when the application is created, using an app id and a
 * logcat flag taken from the launch data map; the AnalyticsService methods and onAppDestroyed do
 * nothing.
 */
package android.com.elredor.service.analytics;

import android.app.Application;

import com.crittercism.app.Crittercism;
import com.elredor.core.framework.IDTKApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAnalyticsServiceCrittercism implements AnalyticsService, IDTKApplication.ApplicationEventListener
{
	private static final String CRITTERCISM_APP_ID = "appId";
	private static final String CRITTERCISM_READ_LOGCAT = "collectLogcat";
	
	@Override
	public void start()
	{
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void notifyEvent(ArrayList<String> arguments)
	{
	}

	@Override
	public void onAppCreated(Application application, HashMap<String, Object> data)
	{
		// Both values are read by the keys above; a missing key gives null, and a value of another
		// type makes its cast throw ClassCastException.
		String appId = (String) data.get(CRITTERCISM_APP_ID);
		Boolean readLogcat = (Boolean) data.get(CRITTERCISM_READ_LOGCAT);
		
		JSONObject config = new JSONObject();
		try
		{
			config.put("shouldCollectLogcat", readLogcat);
		}
		catch (JSONException e)
		{
			//Do nothing
		}
		Crittercism.init(application.getApplicationContext(), appId, config);
	}

	@Override
	public void onAppDestroyed()
	{
		//Do nothing
	}
}
