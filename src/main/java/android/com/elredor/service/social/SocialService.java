/*
 * Declares a social-network session: listeners are registered, initialization and login are
 * requested, and then user data and message publication are requested. The void request methods
 * pair with success and failure callbacks in SocialServiceListener.
 */
package android.com.elredor.service.social;

public interface SocialService
{
	public enum ImageSizeType
	{
		IMAGE_SIZE_THUMB	,
		IMAGE_SIZE_SMALL	,
		IMAGE_SIZE_MEDIUM	,
		IMAGE_SIZE_LARGE
	};
	
	void addSocialServiceListener( SocialServiceListener listener );
	void removeSocialServiceListener( SocialServiceListener listener );
	
	void requestInitialization( Object data );
	boolean isInitialized();
	
	void requestLogin();
	void requestLogout();
	boolean isLoggedIn();
	
	String[] getPermissions();
	boolean hasPublishPermission();
	
	UserInfo getLoggedInUserInfo();
	void requestUserInfo( String userID );
	void requestUserFriendsUserInfos( String userID );
	void requestUserImageURL( ImageSizeType imageSizeType, String userID );

	
	/**
	 * Both publication variants share the same pair of listener callbacks.
	 */
	void requestMessagePublicationWithDialog( Message message );
	void requestMessagePublicationWithoutDialog( Message message );
}
