package android.com.elredor.service.analytics;

import java.util.ArrayList;

/**
 * Common entry points that each analytics backend implements: start and stop a session, and report
 * an event.
 */
public interface AnalyticsService
{
	 /**
     * Event sent when the service is started.
     */
    public void start();
    
    /**
     * Event sent when the service is stopped.
     */
    public void stop();
	
    /**
     * Notify event.
     * 
     * @param arguments The list of arguments to pass with the event.
     */
	void notifyEvent(ArrayList<String> arguments);
}
