/*
 * Declares the callbacks a SocialService sends to its registered listeners, each receiving the
 * service itself first. Each request has a Succeed and a Failed callback, and the Failed variant
 * adds a details string. Logout has only the single onLogout callback.
 */
package android.com.elredor.service.social;

public interface SocialServiceListener
{
	/**
	 * Both initialization callbacks take an Object data argument, matching the parameter of
	 * SocialService.requestInitialization.
	 */
	void onRequestInitializationSucceed( SocialService socialService,
			Object data );
	void onRequestInitializationFailed( SocialService socialService,
			Object data, String details );
	
	void onRequestLoginSucceed( SocialService socialService,
			UserInfo userInfo );
	void onRequestLoginFailed( SocialService socialService,
			String details );
	
	void onLogout( SocialService socialService );
	
	
	void onRequestUserInfoSucceed( SocialService socialService,
			UserInfo userInfo );
	void onRequestUserInfoFailed( SocialService socialService,
			String userID, String details );
	
	void onRequestUserImageURLSucceed( SocialService socialService,
			String userID, String imageUrl );
	void onRequestUserImageURLFailed( SocialService socialService,
			String userID, String details );
	
	void onRequestUserFriendsUserInfosSucceed( SocialService socialService,
			String userID, UserInfo[] userInfos );
	void onRequestUserFriendsUserInfosFailed( SocialService socialService,
			String userID, String details );
	
	
	void onRequestMessagePublicationSucceed( SocialService socialService,
			Message message );
	void onRequestMessagePublicationFailed( SocialService socialService,
			Message message, String details );
}
