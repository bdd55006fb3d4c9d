/*
 * Runs Flurry sessions for one activity. The constructor stores the activity and key and turns
 * Flurry's logging off, start opens a session and stop ends it, both on the activity's application
 * context. Nothing is sent while the key is null, and events and application callbacks are
 * ignored.
 */
package android.com.elredor.service.analytics;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.elredor.core.framework.IDTKApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidAnalyticsServiceFlurry implements AnalyticsService, IDTKApplication.ApplicationEventListener
{
    private final String TAG = "ANALYTICS_FLURRY";
    private Activity activity = null;
    private String FLURRY_KEY = null;

    /**
     * A null key is accepted and turns start and stop into no-ops; logging is switched off here,
     * before any session can begin.
     */
    public AndroidAnalyticsServiceFlurry(Activity parentActivity, String flurryKey)
    {
        activity = parentActivity;

        FLURRY_KEY = flurryKey;
        
        FlurryAgent.setLogEnabled(false);
    }

    @Override
    public void start()
    {
        
        if (FLURRY_KEY != null && activity.getApplicationContext() != null)
        {
            // Each start should be matched by a stop, since onEndSession is the only call here
            // that ends the session.
            FlurryAgent.onStartSession(activity.getApplicationContext(), FLURRY_KEY);
            Log.d(TAG, "Flurry Analytics Service Started");
        }
    }
 
    @Override
    public void stop()
    {
        if (FLURRY_KEY != null && activity.getApplicationContext() != null)
        {
            FlurryAgent.onEndSession(activity.getApplicationContext());
            Log.d(TAG, "Flurry Analytics Service STOP");
        }
    }
    
    @Override
	public void notifyEvent(ArrayList<String> arguments) 
	{
	}

	@Override
	public void onAppCreated(Application application, HashMap<String, Object> data)
	{
		//Do nothing
	}

	@Override
	public void onAppDestroyed()
	{
		//Do nothing
	}
}
