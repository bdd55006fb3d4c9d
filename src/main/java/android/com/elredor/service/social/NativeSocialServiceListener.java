/*
 * Forwards each social service callback to a matching native method: initialization, login,
 * logout, user info, profile image URL, friends list and message publication. Each callback packs
 * its call into a Runnable for NativeApplication.getInstance().processEvent. When run, the
 * Runnable sends the service's getNativeServicePointer value if it is a NativeService, or 0
 * otherwise, followed by the callback's own arguments in the same order.
 */
package android.com.elredor.service.social;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.framework.NativeService;

public class NativeSocialServiceListener implements SocialServiceListener
{
	/**
	 * The initialization data is typed Object and crosses to native code as a plain reference with
	 * no conversion here.
	 */
	public void onRequestInitializationSucceed(final SocialService socialService, final Object data)
	{
		// The parameters are captured as final so the anonymous Runnable can read them when it
		// runs.
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {		
				// With a null socialService the instanceof test is false, so the pointer sent is
				// 0, as for any non-native service.
				nativeOnRequestInitializationSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, data);
			}
		});		
	}
	
	/**
	 * Instance native method: the native side also gets this listener as its receiver, and a call
	 * throws UnsatisfiedLinkError if no implementation is linked.
	 */
	public native void nativeOnRequestInitializationSucceed(long servicePointer, Object data);
	
	/**
	 * The failure path forwards the same kind of data object as the success path, plus the error
	 * text.
	 */
	public void onRequestInitializationFailed(final SocialService socialService, final Object data, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestInitializationFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, data, error);
			}
		});
	}
	
	public native void nativeOnRequestInitializationFailed(long servicePointer, Object data, String error);

	/**
	 * Login success and user-info success share the same argument shape: pointer and UserInfo.
	 */
	public void onRequestLoginSucceed(final SocialService socialService, final UserInfo userInfo)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestLoginSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userInfo);
			}
		});
	}

	public native void nativeOnRequestLoginSucceed(long servicePointer, UserInfo userInfo);
	
	/**
	 * A login failure carries no user identifier, only the error.
	 */
	public void onRequestLoginFailed(final SocialService socialService, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestLoginFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, error);
			}
		});
	}
	
	public native void nativeOnRequestLoginFailed(long servicePointer, String error);

	/**
	 * Logout has no success or failure variant and sends just the pointer.
	 */
	public void onLogout(final SocialService socialService)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnLogout( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0);
			}
		});
	}

	public native void nativeOnLogout(long servicePointer);
	
	public void onRequestUserInfoSucceed(final SocialService socialService, final UserInfo userInfo)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserInfoSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userInfo);		
			}
		});
	}
	
	public native void nativeOnRequestUserInfoSucceed(long servicePointer, UserInfo userInfo);

	/**
	 * The failure sends the userID that was asked about, since no UserInfo object is available
	 * here.
	 */
	public void onRequestUserInfoFailed(final SocialService socialService, final String userID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserInfoFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userID, error);
			}
		});
	}
	
	public native void nativeOnRequestUserInfoFailed(long servicePointer, String userID, String error);

	/**
	 * Both image URL callbacks lead with userID; success adds imageURL and failure adds error.
	 */
	public void onRequestUserImageURLSucceed(final SocialService socialService, final String userID, final String imageURL)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserImageURLSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userID, imageURL);
			}
		});
	}
	
	public native void nativeOnRequestUserImageURLSucceed(long servicePointer, String userID, String imageURL);
	
	public void onRequestUserImageURLFailed(final SocialService socialService, final String userID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserImageURLFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userID, error);		
			}
		});		
	}
	
	public native void nativeOnRequestUserImageURLFailed(long servicePointer, String userID, String error);
	
	/**
	 * The friendsInfo array is held by reference in the Runnable, so any change to it before the
	 * Runnable runs reaches native code.
	 */
	public void onRequestUserFriendsUserInfosSucceed(final SocialService socialService, final String userID, final UserInfo[] friendsInfo)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserFriendsUserInfosSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userID, friendsInfo);
			}
		});
	}
	
	public native void nativeOnRequestUserFriendsUserInfosSucceed(long servicePointer, String userID, UserInfo[] friendsInfo);
	
	public void onRequestUserFriendsUserInfosFailed(final SocialService socialService, final String userID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserFriendsUserInfosFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, userID, error);
			}
		});
	}
	
	public native void nativeOnRequestUserFriendsUserInfosFailed(long servicePointer, String userID, String error);
	
	/**
	 * The Message is passed as an object, not in its HashMap form. fromHashMap is its only
	 * mutator, so calling it before the Runnable runs changes what native code receives.
	 */
	public void onRequestMessagePublicationSucceed(final SocialService socialService, final Message message)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestMessagePublicationSucceed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, message);
			}
		});
	}
	
	public native void nativeOnRequestMessagePublicationSucceed(long servicePointer, Message message);
	
	/**
	 * Failure forwards the Message that could not be published, followed by the error.
	 */
	public void onRequestMessagePublicationFailed(final SocialService socialService, final Message message, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestMessagePublicationFailed( (socialService instanceof NativeService) ? ((NativeService)socialService).getNativeServicePointer() : 0, message, error);
			}
		});
	}
	
	public native void nativeOnRequestMessagePublicationFailed(long servicePointer, Message message, String error);
}
