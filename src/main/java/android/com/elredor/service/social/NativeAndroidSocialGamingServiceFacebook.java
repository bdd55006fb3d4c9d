/*
 * Ties the Facebook social gaming service to a native counterpart. It keeps the pointer given at
 * construction, reports that pointer through getNativeServicePointer, and keeps its own pair of
 * native listeners registered between init and end.
 */
package android.com.elredor.service.social;

import android.app.Activity;

import com.elredor.core.framework.NativeService;

import java.util.HashMap;

public class NativeAndroidSocialGamingServiceFacebook extends AndroidSocialGamingServiceFacebook implements NativeService
{
	private NativeSocialServiceListener nativeSocialServiceListener = new NativeSocialServiceListener();
	private NativeSocialGamingServiceListener nativeSocialGamingListener = new NativeSocialGamingServiceListener();
	
	private long nativeServicePointer = 0;
	
	public NativeAndroidSocialGamingServiceFacebook(long nativeServicePointer)
	{
		super();
		
		this.nativeServicePointer = nativeServicePointer;
	}
	
	@Override
	public void init(Activity activity, HashMap serviceInfo)
	{
		// The listeners are added only after super.init returns, so nothing raised during that
		// call reaches them.
		super.init(activity, serviceInfo);
		
		this.addSocialServiceListener(nativeSocialServiceListener);
		this.addSocialGamingServiceListener(nativeSocialGamingListener);
	}
	
	@Override
	public void end()
	{
		// The listeners are removed before super.end runs, so callbacks raised during shutdown are
		// not forwarded to native code.
		this.removeSocialServiceListener(nativeSocialServiceListener);
		this.removeSocialGamingServiceListener(nativeSocialGamingListener);
		
		super.end();
	}
	
	@Override
	public long getNativeServicePointer()
	{
		return this.nativeServicePointer;
	}
}
