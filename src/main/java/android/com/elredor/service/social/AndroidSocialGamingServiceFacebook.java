/*
 * Connects a native game layer to the Facebook Android SDK's Session and Graph API request
 * classes, covering login, logout, permissions, feed posts, friends, user info, photos,
 * achievements and scores. Most requests first move onto the activity's UI thread with
 * runOnUiThread and then read the process-wide active Session. They answer asynchronously, either
 * through the inherited notifyOn... methods or, for the ...Call entry points and uploadPhoto,
 * through nativeCallCallback with a JSON string handed to NativeApplication.processEvent. init
 * must run first because most methods use the activity and application id it stores. Publishing
 * requests go through performPublishAction first, per-user achievement lookups need the cache that
 * requestAllAchievements fills, and activity results must be passed to handleContent.
 */
package android.com.elredor.service.social;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.elredor.core.framework.NativeApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK holds the session itself in its static active-session slot. This object keeps only the
 * activity, the application id, the last logged-in user, the achievement table, the pending
 * friend-picker callback pointer and the status callbacks that are currently registered.
 */
public class AndroidSocialGamingServiceFacebook extends AbstractSocialGamingService {
    // Response to pick friend activity.
    private static final int FRIENDS_PICKER_REQUEST_CODE = 1;
    /**
     * Set by init and read by requestInitialization, the session builders and the application-wide
     * achievement and score paths, which are built as applicationId + "/achievements" and
     * applicationId + "/scores".
     */
    private String applicationId = null;
    // The permissions requested by the user.
    private List<String> permissions = null;
    /**
     * Kept in a field so that the anonymous callback can pass itself to session.removeCallback
     * from inside its own call method.
     */
    private Session.StatusCallback sessionCallback = null; // Callback used by the session as a result of
    // the login.
    private Session.StatusCallback requestPermissionsCallback = null; // Callback used by the session when
    // requesting new permission.
    private UserInfo loggedInUserInfo = null;
    /**
     * Maps achievement id to achievement info. Null means the list has not been fetched.
     * requestAllAchievements fills the map once and then answers from it, requestUserAchievements
     * fails while it is null, and both logout paths reset it to null.
     */
    private HashMap<String, FacebookAchievementInfo> allAchievements = null;
    /**
     * Key in init's properties map. Its value must be a String, or the cast in init throws
     * ClassCastException.
     */
    private static final String APPID_KEY = "FbAppKey";
    /**
     * Key in init's properties map. Its value must be a String[], and an absent value is treated
     * as no permissions.
     */
    private static final String PERMISSIONS_KEY = "permissions";
    private Activity activity = null;
    private int facebookRequestCode = getClass().hashCode();
    /**
     * Native callback pointer that waits between showFriendPicker and handleContent. Zero means
     * nothing is pending, and handleContent resets it to zero after answering so that a later
     * result cannot reuse it.
     */
    private long activityCallback = 0;
    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * Content provider queried by getMobileCookie for the single column named by
     * ATTRIBUTION_ID_COLUMN_NAME.
     */
    public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri
            .parse("content://com.facebook.katana.provider.AttributionIdProvider");
    
    // Used for counting how many achievements have been reset.
    private int counter = 0;
    
    /**
     * Reads the configuration and keeps the activity used for every later runOnUiThread call,
     * dialog and intent. A missing FbAppKey throws IllegalArgumentException before any field
     * changes, and a value of the wrong type for either key throws ClassCastException from the
     * casts.
     */
    public void init( Activity activity, HashMap<String, Object> properties ) {
        applicationId = (String) properties.get( APPID_KEY );
        if ( applicationId == null ) {
            throw new IllegalArgumentException( "No " + APPID_KEY + " was provided in the initialization of the service." );
        }
        String[] permissionsArray = (String[]) properties.get( PERMISSIONS_KEY );
        if ( permissionsArray == null ) {
            permissionsArray = new String[0];
        }

        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on this
        // list would throw UnsupportedOperationException.
        permissions = Arrays.asList( permissionsArray );

        this.activity = activity;
    }
    
    /**
     * Clears only the application id and permission list. The activity, cached user, achievement
     * table and SDK session are left as they are, and no session is closed here.
     */
    public void end() {
        applicationId = null;
        permissions = null;
    }

    @Override
    public UserInfo getLoggedInUserInfo() {
        return loggedInUserInfo;
    }

    /**
     * True as soon as any session sits in the SDK's active slot, whatever its state.
     * requestInitialization, requestLogin and loginCall each put one there, so this reflects the
     * SDK slot and not whether init has run.
     */
    @Override
    public boolean isInitialized() {
        return Session.getActiveSession() != null;
    }

    /**
     * The achievement and score methods gate on this open check. Most other requests only require
     * a session that is not closed, so a session still in the CREATED state passes their checks
     * but not this one.
     */
    @Override
    public boolean isLoggedIn() {
        return ( Session.getActiveSession() != null ) && Session.getActiveSession().isOpened();
    }

    /**
     * Never returns null. Without an open session it returns an empty array, so callers such as
     * hasPublishPermission can loop over the result without a null check.
     */
    @Override
    public String[] getPermissions() {
        String[] permissionsArray = null;

        if ( ( Session.getActiveSession() != null ) && Session.getActiveSession().isOpened() ) {
            List<String> allPermissions = Session.getActiveSession().getPermissions();
            permissionsArray = allPermissions.toArray( new String[allPermissions.size()] );
        } else {
            permissionsArray = new String[0];
        }

        return permissionsArray;
    }

    @Override
    public boolean hasPublishPermission() {
        boolean foundPublishPermission = false;
        String[] permissionsArray = getPermissions();
        for ( int i = 0; i < permissionsArray.length; i++ ) {
            if ( permissionsArray[i].equalsIgnoreCase( "publish_actions" ) ) {
                foundPublishPermission = true;
                break;
            }
        }
        return foundPublishPermission;
    }

    @Override
    public void requestInitialization( Object data ) {
        try {
            if ( !( data instanceof HashMap ) ) {
                throw new IllegalArgumentException( "The given data is not a hashmap." );
            }

            @SuppressWarnings("unchecked")
            HashMap<String, Object> dataHashMap = (HashMap<String, Object>) data;

            String givenApplicationID = (String) dataHashMap.get( "applicationID" );
            if ( givenApplicationID == null ) {
                throw new IllegalArgumentException( "No applicationID was provided in the request initialization." );
            }

            // If init has not run, applicationId is null here and this call throws
            // NullPointerException, which the catch below reports as an initialization failure.
            if ( !applicationId.equals( givenApplicationID ) ) {
                throw new IllegalArgumentException(
                        "The given application id does not match the application id of the service configuration." );
            }

            Session session = Session.getActiveSession();

            if ( session == null ) {
                session = new Session.Builder( activity ).setApplicationId( applicationId )
                        .setTokenCachingStrategy( new SharedPreferencesTokenCachingStrategy( activity ) ).build();
                Session.setActiveSession( session );

                // The session is opened here only when it loaded a cached token. A new session
                // without a token stays CREATED and no login flow starts until requestLogin or
                // loginCall runs.
                if ( ( session != null ) && ( !session.isOpened() ) && session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ) {
                    sessionCallback = new Session.StatusCallback() {
                        @Override
                        public void call( Session session, SessionState state, Exception exception ) {
                            // Only OPENED is acted on here. Other states, including a failed
                            // silent open, produce no notification, and this callback is not
                            // removed after it fires.
                            if ( state == SessionState.OPENED ) {
                                postRequestLoginMeRequest();
                            }
                        }
                    };

                    Session.OpenRequest openRequest = new Session.OpenRequest( activity );
                    openRequest.setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK );
                    openRequest.setCallback( sessionCallback );
                    session.openForRead( openRequest );
                }
            }

            // Sent right after openForRead is started, so success means an active session exists,
            // not that it has opened. isLoggedIn can still be false at this point.
            notifyOnRequestInitializationSucceed( data );
        } catch ( Exception e ) {
            notifyOnRequestInitializationFailed( data, e.getMessage() );
        }
    }

    @Override
    public void requestLogin() {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session == null ) || session.isClosed() ) {
                    session = new Session.Builder( activity ).setApplicationId( applicationId ).build();
                    Session.setActiveSession( session );
                }
                if ( !session.isOpened() ) {
                    Session.OpenRequest openRequest = new Session.OpenRequest( activity );

                    if ( openRequest != null ) {
                        sessionCallback = new Session.StatusCallback() {
                            @Override
                            public void call( Session session, SessionState state, Exception exception ) {
                                // OPENED and OPENED_TOKEN_UPDATED both go on to fetch the user,
                                // and CLOSED_LOGIN_FAILED reports a failure. Each handled state
                                // removes the callback first so that a later state change cannot
                                // report the login again. States such as OPENING are ignored and
                                // leave the callback registered.
                                if ( state == SessionState.OPENED ) {
                                    session.removeCallback( sessionCallback );
                                    postRequestLoginMeRequest();
                                } else if ( state == SessionState.CLOSED_LOGIN_FAILED ) {
                                    session.removeCallback( sessionCallback );
                                    notifyOnRequestLoginFailed( FacebookUtils.makeJSONError( -1,
                                            exception.getMessage() ) );
                                } else if ( state == SessionState.OPENED_TOKEN_UPDATED ) {
                                    session.removeCallback( sessionCallback );
                                    postRequestLoginMeRequest();
                                }
                            }
                        };

                        openRequest.setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK );
                        openRequest.setCallback( sessionCallback );
                        session.openForRead( openRequest );
                    }

                } else if ( ( session != null ) && ( session.isOpened() ) ) {
                    // The session is already open, so the open step is skipped and only the user
                    // lookup runs.
                    postRequestLoginMeRequest();
                } else {
                    String responseJSON = FacebookUtils.makeJSONError( -1, "Login error" );
                    notifyOnRequestLoginFailed( responseJSON );
                }
            }
        } );
    }

    private void postRequestLoginMeRequest() {
        // The user info is stored before notifyOnRequestLoginSucceed fires, so listeners can call
        // getLoggedInUserInfo from that notification. A null response falls into the success
        // branch with whatever user the SDK passed.
        Session session = Session.getActiveSession();

        Request.newMeRequest( session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted( GraphUser user, Response response ) {
                if ( ( response != null ) && response.getError() != null ) {
                    notifyOnRequestLoginFailed( FacebookUtils
                            .fromFacebookRequestErrorToJSON( response.getError() ) );
                } else {
                    loggedInUserInfo = FacebookUtils.fromGraphUserToUserInfo( user );
                    notifyOnRequestLoginSucceed( loggedInUserInfo );
                }
            }
        } ).executeAsync();
    }

    @Override
    public void requestLogout() {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    session.closeAndClearTokenInformation();
                }
                allAchievements = null;
                loggedInUserInfo = null;
                notifyOnLogout();
            }
        } );
    }

    @Override
    public void requestMessagePublicationWithDialog( final Message message ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    Bundle parameters = FacebookUtils.fromMessageToFacebookBundle( message );

                    WebDialog feedDialog = ( new WebDialog.FeedDialogBuilder( activity, session, parameters ) )
                            .setOnCompleteListener( new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete( Bundle values, FacebookException error ) {
                                    if ( error != null ) {
                                        notifyOnRequestMessagePublicationFailed( message,
                                                FacebookUtils.fromExceptionToJSON( error ) );
                                    } else {
                                        notifyOnRequestMessagePublicationSucceed( message );
                                    }
                                }
                            } ).build();
                    feedDialog.show();
                } else {
                    notifyOnRequestMessagePublicationFailed( message, "User not logged in" );
                }
            }
        } );

    }

    @Override
    public void requestMessagePublicationWithoutDialog( final Message message ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    performPublishAction( new PerformPublishActionsCallback() {
                        @Override
                        public void performPublishActionsCallback( Session session, SessionState state, Exception exception ) {
                            // Only an open state leads to the POST. Any other state, such as
                            // CLOSED from performPublishAction, is reported as a failure built
                            // from the exception it passes.
                            if ( ( state == SessionState.OPENED ) || ( state == SessionState.OPENED_TOKEN_UPDATED ) ) {
                                Bundle parameters = FacebookUtils
                                        .fromMessageToFacebookBundle( message );

                                Request request = new Request( Session.getActiveSession(),
                                        "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
                                            public void onCompleted( Response response ) {
                                                if ( response.getError() != null ) {
                                                    notifyOnRequestMessagePublicationFailed( message,
                                                            FacebookUtils.verifyJSONString( "{ error : { code : -1, message: \""
                                                                    + response.getError()
                                                                    + "\"} }" ) );
                                                } else {
                                                    notifyOnRequestMessagePublicationSucceed( message );
                                                }
                                            }
                                        } );

                                // RequestAsyncTask runs the request off the UI thread and delivers
                                // the callback when the request finishes.
                                RequestAsyncTask task = new RequestAsyncTask( request );
                                task.execute();
                            } else {
                                notifyOnRequestMessagePublicationFailed( message,
                                        FacebookUtils.fromExceptionToJSON( exception ) );
                            }
                        }
                    } );
                } else {
                    notifyOnRequestMessagePublicationFailed( message, "User not logged in" );
                }
            }
        } );
    }

    @Override
    public void requestUserFriendsUserInfos( final String userId ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    Request.newMyFriendsRequest( session, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted( List<GraphUser> users, Response response ) {
                            if ( response.getError() != null ) {
                                notifyOnRequestUserFriendsUserInfosFailed( userId, FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() ) );
                            } else {
                                final UserInfo[] friendsInfo = FacebookUtils.fromGraphUserListToUserInfoArray( users );
                                notifyOnRequestUserFriendsUserInfosSucceed( userId, friendsInfo );
                            }
                        }
                    } ).executeAsync();
                } else {
                    notifyOnRequestUserFriendsUserInfosFailed( userId, "User not logged in" );
                }
            }
        } );
    }

    @Override
    public void requestUserImageURL( final SocialService.ImageSizeType imageSize, final String userId ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    if ( userId != null ) {
                        notifyOnRequestUserImageURLSucceed( userId,
                                "http://graph.facebook.com/" + userId + "/picture?type="
                                        + FacebookUtils.fromImageSizeTypeToFacebookImageSizeString( imageSize ) );
                    } else {
                        notifyOnRequestUserImageURLFailed( userId, "Error getting user '" + userId + "' picture" );
                    }
                } else {
                    notifyOnRequestUserImageURLFailed( userId, "User not logged in" );
                }
            }
        } );
    }

    @Override
    public void requestUserInfo( final String userId ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    // Null or "" maps to the "me" alias. The failure notifications still carry the
                    // caller's original userId, which may be null.
                    String path = ( ( userId == null ) || userId.equals( "" ) ) ? "me" : userId;
                    Request.newGraphPathRequest( session, path, new Request.Callback() {
                        @Override
                        public void onCompleted( Response response ) {
                            if ( response.getError() != null ) {
                                notifyOnRequestUserInfoFailed( userId, FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() ) );
                            } else {
                                try {
                                    // The inner JSON object of the response is converted by
                                    // FacebookUtils. A JSONException during conversion is reported
                                    // as a failure with the exception message.
                                    notifyOnRequestUserInfoSucceed( FacebookUtils.fromFacebookUserInfoJSONToUserInfo( response.getGraphObject().getInnerJSONObject() ) );
                                } catch ( JSONException e ) {
                                    notifyOnRequestUserInfoFailed( userId, e.getMessage() );
                                }
                            }
                        }
                    } ).executeAsync();
                } else {
                    notifyOnRequestUserInfoFailed( userId, "User not logged in" );
                }
            }
        } );
    }

    @Override
    public void requestAchievementInfo( final String achievementID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    Request request = Request.newGraphPathRequest( session, "/achievements", new Request.Callback() {
                                @Override
                                public void onCompleted( Response response ) {
                                    if ( response.getError() != null ) {
                                        notifyOnRequestAchievementInfoFailed( achievementID,
                                                    FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() ) );
                                    } else {
                                        try {
                                            JSONArray jsonArray = response.getGraphObject().getInnerJSONObject().getJSONArray( "data" );
                                            AchievementInfo achievementInfo = null;
                                            // The achievement with the requested id is picked from the listed ones.
                                            for ( int i = 0; ( achievementInfo == null ) && ( i < jsonArray.length() ); i++ ) {
                                                // getString throws JSONException when an entry has
                                                // no "id", and the catch below turns that into a
                                                // failure for the whole request.
                                                if ( jsonArray.getJSONObject( i ).getString( "id" ).equals( achievementID ) ) {
                                                    achievementInfo = FacebookUtils.fromFacebookAchievementInfoJSONToFacebookAchievementInfo( jsonArray.getJSONObject( i ) );
                                                }
                                            }
                                            if ( achievementInfo == null ) {
                                                notifyOnRequestAchievementInfoFailed( achievementID, "No achievement with the id " + achievementID );
                                            } else {
                                                notifyOnRequestAchievementInfoSucceed( achievementInfo );
                                            }
                                        } catch ( JSONException e ) {
                                            notifyOnRequestAchievementInfoFailed( achievementID, e.getMessage() );
                                        }
                                    }
                                }
                            } );

                    request.executeAsync();
                } else {
                    notifyOnRequestAchievementInfoFailed( achievementID, "User not logged in" );
                }
            }
        } );
    }

    @Override
    public void requestAllAchievements() {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnRequestAllAchievementsFailed( "The Facebook social gaming service has not been initialized yet" );
                } else {
                    // If this is the first time to request all achievements, make the request.
                    if ( allAchievements == null ) {
                        Request request = Request.newGraphPathRequest( Session.getActiveSession(), applicationId + "/achievements", new Request.Callback() {
                                    @Override
                                    public void onCompleted( final Response response ) {
                                        // Check for errors.
                                        if ( response.getError() != null ) {
                                            notifyOnRequestAllAchievementsFailed( response.getError().getErrorMessage() );
                                        } else {
                                            try {
                                                JSONArray jsonArray = response.getGraphObject().getInnerJSONObject().getJSONArray( "data" );

                                                // Create the hash map to hold the achievements.
                                                allAchievements = new HashMap<String, FacebookAchievementInfo>();

                                                for ( int i = 0; i < jsonArray.length(); i++ ) {
                                                    JSONObject jsonObject = (JSONObject) jsonArray.get( i );
                                                    FacebookAchievementInfo facebookAchievementInfo = FacebookUtils.fromFacebookAchievementInfoJSONToFacebookAchievementInfo( jsonObject );
                                                    // Keyed by achievement id, so a duplicate id in the
                                                    // response replaces the earlier entry and the
                                                    // returned array can be shorter than the data array.
                                                    allAchievements.put( facebookAchievementInfo.getAchievementID(), facebookAchievementInfo );
                                                }

                                                // The array follows HashMap iteration order, not the
                                                // order the server listed the achievements in.
                                                AchievementInfo[] achievementInfoArray = new AchievementInfo[allAchievements.size()];
                                                achievementInfoArray = allAchievements.values().toArray( achievementInfoArray );
                                                notifyOnRequestAllAchievementsSucceed( achievementInfoArray );
                                            } catch ( JSONException e ) {
                                                notifyOnRequestAllAchievementsFailed( e.getMessage() );
                                            }
                                        }
                                    }
                                } );
                        request.executeAsync();
                    } else {
                        AchievementInfo[] achievementInfoArray = new AchievementInfo[allAchievements.size()];
                        achievementInfoArray = allAchievements.values().toArray( achievementInfoArray );
                        notifyOnRequestAllAchievementsSucceed( achievementInfoArray );
                    }
                }
            }
        } );
    }

    @Override
    public void requestUserAchievements( final String userID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnRequestUserAchievementsFailed( userID, "The user is not logged in the Facebook social gaming service" );
                } else {
                    // "me" is also replaced so that the path and every reported id use the
                    // concrete user id and not the alias.
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me")  ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }

                    final String finalUserID = resolvedUserID;
                    Request request = Request.newGraphPathRequest( Session.getActiveSession(),
                            resolvedUserID + "/achievements", new Request.Callback() {
                                @Override
                                public void onCompleted( final Response response ) {
                                    // Check for errors.
                                    if ( response.getError() != null ) {
                                        notifyOnRequestUserAchievementsFailed( finalUserID,
                                                response.getError().getErrorMessage() );
                                    } else if ( allAchievements == null ) {
                                        notifyOnRequestUserAchievementsFailed( finalUserID, "All achievements have not been requested yet" );
                                    } else {
                                        try {
                                            GraphObject achievements = response.getGraphObject();
                                            // Get all the achievements of the user.
                                            JSONArray userAchievementsJSONArray = achievements
                                                    .getInnerJSONObject().getJSONArray(
                                                            "data" );
                                            // One slot per listed entry in server order. For
                                            // example, three listed achievements give a
                                            // three-element array even when a slot holds null.
                                            AchievementInfo[] userAchievements = new AchievementInfo[userAchievementsJSONArray
                                                    .length()];

                                            // Return all the achievements.
                                            for ( int i = 0; i < userAchievementsJSONArray.length(); i++ ) {
                                                JSONObject jsonObject = userAchievementsJSONArray
                                                        .getJSONObject( i );
                                                // Each listed entry keeps its achievement data under
                                                // an "achievement" object whose "id" is the key into
                                                // the cache. A missing object or id throws
                                                // JSONException and fails the whole request.
                                                jsonObject = jsonObject
                                                        .getJSONObject( "achievement" );
                                                String userAchievementID = jsonObject
                                                        .getString( "id" );
                                                // Entries come from the cache that
                                                // requestAllAchievements fills; without it the
                                                // request fails above. An id missing from the cache
                                                // leaves a null slot in the returned array.
                                                AchievementInfo achievementInfo = allAchievements
                                                        .get( userAchievementID );
                                                userAchievements[i] = achievementInfo;
                                            }

                                            notifyOnRequestUserAchievementsSucceed( finalUserID,
                                                    userAchievements );
                                        } catch ( JSONException e ) {
                                            notifyOnRequestUserAchievementsFailed( finalUserID,
                                                    e.getMessage() );
                                        }
                                    }
                                }
                            } );

                    request.executeAsync();
                }
            }
        } );
    }

    @Override
    public void requestUserAndFriendsScores( final String leaderboardID, final String userID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnRequestUserAndFriendsScoresFailed( userID, leaderboardID,
                            "The user is not logged in the Facebook social gaming service" );
                } else {
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me") ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }
                    final String finalUserID = resolvedUserID;

                    Request request = Request.newGraphPathRequest( Session.getActiveSession(), applicationId + "/scores",
                                new Request.Callback() {
                                    @Override
                                    public void onCompleted( final Response response ) {
                                        // Check for errors.
                                        if ( response.getError() != null ) {
                                            notifyOnRequestUserAndFriendsScoresFailed( finalUserID, leaderboardID,
                                                    response.getError().getErrorMessage() );
                                        } else {
                                            try {
                                                JSONArray jsonArray = response
                                                        .getGraphObject().getInnerJSONObject()
                                                        .getJSONArray( "data" );
                                                // Sized from the response, so an empty data array is
                                                // reported as success with an empty array, not as a
                                                // failure.
                                                UserScoreInfo[] scores = new UserScoreInfo[jsonArray
                                                        .length()];
                                                for ( int i = 0; i < jsonArray.length(); i++ ) {
                                                    JSONObject jsonObject = jsonArray
                                                            .getJSONObject( i );
                                                    scores[i] = FacebookUtils.fromFacebookUserScoreInfoJSONToUserScoreInfo( jsonObject,
                                                                            leaderboardID );
                                                }

                                                notifyOnRequestUserAndFriendsScoresSucceed( scores );
                                            } catch ( JSONException e ) {
                                                notifyOnRequestUserAndFriendsScoresFailed(
                                                        finalUserID, leaderboardID, e.getMessage() );
                                            }
                                        }
                                    }
                                } );

                    request.executeAsync();
                }
            }
        } );
    }

    @Override
    public void requestUserScore( final String userID, final String leaderboardID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnRequestUserScoreFailed( userID, leaderboardID, "The user is not logged in the Facebook social gaming service" );
                } else {
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me") ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }

                    final String finalUserID = resolvedUserID;
                    Request request = Request.newGraphPathRequest( Session.getActiveSession(), resolvedUserID + "/scores",
                            new Request.Callback() {
                                @Override
                                public void onCompleted( final Response response ) {
                                    // Check for errors.
                                    if ( response.getError() != null ) {
                                        notifyOnRequestUserScoreFailed( finalUserID, leaderboardID, response.getError()
                                                .getErrorMessage() );
                                    } else {
                                        try {
                                            JSONArray jsonArray = response
                                                    .getGraphObject().getInnerJSONObject()
                                                    .getJSONArray( "data" );
                                            if ( ( jsonArray == null ) || ( jsonArray.length() == 0 ) ) {
                                                notifyOnRequestUserScoreFailed( userID,
                                                        leaderboardID, "No score has been submitted yet for the user." );
                                            } else {
                                                UserScoreInfo userScoreInfo = null;
                                                // The loop stops at the first entry whose user id
                                                // equals the resolved id. If no entry matches, the
                                                // user has no score yet.
                                                for ( int i = 0; ( userScoreInfo == null ) && ( i < jsonArray.length() ); i++ ) {
                                                    JSONObject jsonObject = (JSONObject) jsonArray.get( i );
                                                    userScoreInfo = FacebookUtils.fromFacebookUserScoreInfoJSONToUserScoreInfo( jsonObject, leaderboardID );
                                                    // The comparison is against the concrete resolved
                                                    // id, which is why "me" was replaced above. An entry
                                                    // carrying the alias would never match.
                                                    if ( !userScoreInfo.getUserID().equals(finalUserID) ) {
                                                        userScoreInfo = null;
                                                    }
                                                }

                                                if ( userScoreInfo == null ) {
                                                    notifyOnRequestUserScoreFailed( finalUserID, leaderboardID, "No score has been submitted yet for the user." );
                                                } else {
                                                    notifyOnRequestUserScoreSucceed( userScoreInfo );
                                                }
                                            }
                                        } catch ( JSONException e ) {
                                            notifyOnRequestUserScoreFailed( finalUserID, leaderboardID, e.getMessage() );
                                        }
                                    }
                                }
                            } );

                    request.executeAsync();
                }
            }
        } );
    }

    @Override
    public void resetUserAchievements( final String userID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnResetUserAchievementsFailed( userID,
                            "The user is not logged in the Facebook social gaming service" );
                } else {
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me") ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }

                    final String finalUserID = resolvedUserID;

                    Request request = Request.newGraphPathRequest( Session.getActiveSession(), resolvedUserID + "/achievements",
                                new Request.Callback() {
                                    @Override
                                    public void onCompleted( final Response response ) {
                                        // Check for errors.
                                        if ( response.getError() != null ) {
                                            notifyOnResetUserAchievementsFailed( finalUserID, response.getError().getErrorMessage() );
                                        } else {
                                            try {
                                                JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
                                                JSONArray jsonArray = jsonObject.getJSONArray( "data" );

                                                // The counter is reset before any delete is sent, so
                                                // the success check counts only replies to this
                                                // reset. Success is reported once the number of
                                                // successful deletes reaches the number of
                                                // achievements listed. For example, with 3
                                                // achievements, success is reported after the third
                                                // successful delete reply. If one delete fails, the
                                                // counter stops at 2 and only the failure is
                                                // reported. With an empty list, no delete is sent
                                                // and success is reported at once.
                                                counter = 0;
                                                final int achievementCount = jsonArray.length();
                                                if ( achievementCount == 0 ) {
                                                    notifyOnResetUserAchievementsSucceed( finalUserID );
                                                }

                                                for ( int i = 0; i < jsonArray.length(); i++ ) {
                                                    jsonObject = jsonArray.getJSONObject( i );
                                                    jsonObject = jsonObject.getJSONObject( "achievement" );
                                                    // Deletion is keyed by the achievement's url, not
                                                    // its id. An entry without "url" throws
                                                    // JSONException, so entries before it already have
                                                    // their DELETE started while the rest are skipped
                                                    // and a failure is reported.
                                                    String url = jsonObject.getString( "url" );

                                                    Bundle parameters = new Bundle();
                                                    parameters.putString( "achievement", url );

                                                    Request request = new Request( Session.getActiveSession(), finalUserID + "/achievements", parameters, HttpMethod.DELETE,
                                                                    new Request.Callback() {
                                                                        public void onCompleted( Response response ) {
                                                                            if ( response.getError() != null ) {
                                                                                // Each failing delete reports its own failure, so
                                                                                // several failed replies produce several failure
                                                                                // notifications for one reset.
                                                                                notifyOnResetUserAchievementsFailed( finalUserID, response.getError().getErrorMessage() );
                                                                            } else {
                                                                                counter++;
                                                               
                                                                                if ( counter >= achievementCount ) {
                                                                                    notifyOnResetUserAchievementsSucceed( finalUserID );
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                            );

                                                    RequestAsyncTask task = new RequestAsyncTask( request );
                                                    task.execute();
                                                }
                                            } catch ( JSONException e ) {
                                                notifyOnResetUserAchievementsFailed( finalUserID, e.getMessage() );
                                            }
                                        }
                                    }
                                } );

                    request.executeAsync();
                }
            }
        } );
    }

    @Override
    public void submitUserAchievement( final String userID, final String achievementID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnSubmitUserAchievementFailed( userID, achievementID, "The user is not logged in the Facebook social gaming service" );
                } else {
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me") ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }

                    final String finalUserID = resolvedUserID;
                    performPublishAction( new PerformPublishActionsCallback() {
                        @Override
                        public void performPublishActionsCallback( Session session, SessionState state, Exception exception ) {
                            Bundle parameters = new Bundle();
                            parameters.putString( "achievement", achievementID );

                            Request request = new Request( Session.getActiveSession(),
                                    finalUserID + "/achievements", parameters, HttpMethod.POST,
                                    new Request.Callback() {
                                        public void onCompleted( Response response ) {
                                            if ( response.getError() != null ) {
                                                notifyOnSubmitUserAchievementFailed( finalUserID, achievementID, response.getError().getErrorMessage() );
                                            } else {
                                                try {
                                                    JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
                                                    JSONArray jsonArray = jsonObject.getJSONArray( "data" );
                                                    // Success requires a non-empty "data" array in the
                                                    // reply. A reply without "data" throws JSONException
                                                    // and is reported through the catch below.
                                                    if ( ( jsonArray == null ) || ( jsonArray.length() <= 0 ) ) {
                                                        notifyOnSubmitUserAchievementFailed( finalUserID, achievementID, "Could not submit the user achievement." );
                                                    } else {
                                                        notifyOnSubmitUserAchievementSucceed( finalUserID, achievementID );
                                                    }
                                                } catch ( JSONException e ) {
                                                    notifyOnSubmitUserAchievementFailed( finalUserID, achievementID, e.getMessage() );
                                                }
                                            }
                                        }
                                    } );

                            RequestAsyncTask task = new RequestAsyncTask( request );
                            task.execute();
                        }
                    } );
                }
            }
        } );
    }

    @Override
    public void submitUserScore( final double score, final String userID, final String leaderboardID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Check to see if the user has been logged in.
                boolean loggedIn = isLoggedIn();
                if ( !loggedIn ) {
                    notifyOnSubmitUserScoreFailed( userID, leaderboardID, score, "The user is not logged in the Facebook social gaming service" );
                } else {
                    String resolvedUserID = userID;
                    // Check id for null or empty string.
                    if ( ( userID == null ) || userID.equals("") || userID.equals("me") ) {
                        resolvedUserID = loggedInUserInfo.getUserID();
                    }
                    final String finalUserID = resolvedUserID;

                    performPublishAction( new PerformPublishActionsCallback() {
                        @Override
                        public void performPublishActionsCallback( Session session, SessionState state, Exception exception ) {
                            // This GET on userID/scores is used only to find the stored score for
                            // comparison, with entries matched by the same user-id scan as
                            // requestUserScore.
                            Request request = Request.newGraphPathRequest( Session.getActiveSession(), finalUserID + "/scores",
                                    new Request.Callback() {
                                        @Override
                                        public void onCompleted( final Response response ) {
                                            // Check for errors.
                                            if ( response.getError() != null ) {
                                                notifyOnSubmitUserScoreFailed( finalUserID, leaderboardID, score, response.getError()
                                                        .getErrorMessage() );
                                            } else {
                                                try {
                                                    JSONArray jsonArray;
                                                    jsonArray = response.getGraphObject().getInnerJSONObject().getJSONArray( "data" );

                                                    // With no entry for the user the baseline is 0, so
                                                    // only a score of 0 or more reaches the POST. A
                                                    // negative score is reported back as 0.
                                                    double previousScore = 0;

                                                    // Check the previous score.
                                                    if ( ( jsonArray != null ) && ( jsonArray.length() > 0 ) ) {
                                                        UserScoreInfo userScoreInfo = null;
                                                        for ( int i = 0; ( userScoreInfo == null ) && ( i < jsonArray.length() ); i++ ) {
                                                            JSONObject jsonObject = (JSONObject) jsonArray.get( i );
                                                            userScoreInfo = FacebookUtils.fromFacebookUserScoreInfoJSONToUserScoreInfo( jsonObject, leaderboardID );
                                                            if ( !userScoreInfo.getUserID().equals( finalUserID ) ) {
                                                                userScoreInfo = null;
                                                            }
                                                        }
                                                        if ( userScoreInfo != null ) {
                                                            previousScore = userScoreInfo.getScore();
                                                        }
                                                    }

                                                    // Worked example: with a stored score of 120,
                                                    // submitting 100 sends nothing and reports success
                                                    // with 120, while submitting 150 or 120 sends the
                                                    // POST. A tie goes to the POST because the test is
                                                    // strictly greater.
                                                    if ( previousScore > score ) {
                                                        notifyOnSubmitUserScoreSucceed( finalUserID, leaderboardID, previousScore );
                                                    } else {
                                                        Bundle parameters = new Bundle();
                                                        // String.valueOf on a double always includes a
                                                        // fraction or exponent, so 150 is sent as "150.0"
                                                        // and 10000000 as "1.0E7".
                                                        parameters.putString( "score", String.valueOf( score ) );

                                                        Request request = new Request( Session.getActiveSession(),
                                                                finalUserID + "/scores", parameters, HttpMethod.POST,
                                                                new Request.Callback() {
                                                                    public void onCompleted( Response response ) {
                                                                        if ( response.getError() != null ) {
                                                                            notifyOnSubmitUserScoreFailed( finalUserID, leaderboardID, score, response.getError().getErrorMessage() );
                                                                        } else {
                                                                            try {
                                                                                JSONArray jsonArray;
                                                                                jsonArray = response.getGraphObject().getInnerJSONObject().getJSONArray( "data" );
                                                                                // Success is reported with the submitted score only
                                                                                // when the POST reply has a non-empty "data" array,
                                                                                // and otherwise as "Could not submit the score for
                                                                                // the user.".
                                                                                if ( ( jsonArray != null ) && ( jsonArray.length() > 0 ) ) {
                                                                                    notifyOnSubmitUserScoreSucceed( finalUserID, leaderboardID, score );
                                                                                } else {
                                                                                    notifyOnSubmitUserScoreFailed( finalUserID, leaderboardID, score, "Could not submit the score for the user." );
                                                                                }
                                                                            } catch ( JSONException e ) {
                                                                                notifyOnSubmitUserScoreFailed( finalUserID, leaderboardID, score, e.getMessage() );
                                                                            }
                                                                        }
                                                                    }
                                                                } );
                                                        RequestAsyncTask task = new RequestAsyncTask( request );
                                                        task.execute();
                                                    }
                                                } catch ( JSONException e ) {
                                                    notifyOnSubmitUserScoreFailed( finalUserID, leaderboardID, score, e.getMessage() );
                                                }
                                            }
                                        }
                                    } );
                            request.executeAsync();
                        }
                    } );
                }
            }
        } );
    }

    @Override
    public void showLeaderboardView( final String leaderboardID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                notifyOnLeaderboardViewFailed( leaderboardID, "The Android leaderboard view has not been implemented yet." );
            }
        } );
    }

    @Override
    public void showUserAchievementsView( String userID ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                notifyOnAchievementsViewFailed( "The Android achievement view has not been implemented yet." );
            }
        } );
    }
    
    /**
     * Uploads an image file and answers the native callback with the JSON of the created photo
     * object, or with error JSON. callbackData is passed through unchanged to nativeCallCallback
     * on every path. The upload starts only after performPublishAction, whose state and exception
     * are not checked here.
     */
    public void uploadPhoto( final String filename, final long callbackData ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                final Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    // Photos are published like the other posts: publish permission is asked for
                    // first when it is missing.
                    performPublishAction( new PerformPublishActionsCallback() {
                        @Override
                        public void performPublishActionsCallback( final Session session, SessionState state, Exception exception ) {
                            final String path = filename.replace( "file://", "" );
                    
                            // BitmapFactory.decodeFile returns null when the file cannot be read
                            // or decoded, and that null is passed on to the upload request.
                            Bitmap image = BitmapFactory.decodeFile( path );
                    
                            Request.newUploadPhotoRequest( session, image, new Request.Callback() {
                                public void onCompleted( Response response ) {
                                    if ( response.getError() != null ) {
                                        final String responseJSON = FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() );
                                        NativeApplication.getInstance().processEvent( new Runnable() { 
                                            public void run() {
                                                nativeCallCallback( callbackData, responseJSON );
                                            }
                                        } );                                
                                    } else {
                                        // After a successful upload, the "id" property of the
                                        // reply is used as a Graph path to fetch the full photo
                                        // object, and that object's JSON is what the native side
                                        // receives.
                                        Request.newGraphPathRequest(session, response.getGraphObject().getProperty("id").toString() , new Request.Callback() {
                                                    @Override
                                                    public void onCompleted( Response response ) {
                                                        // Stays "Unknown error" when the response or its
                                                        // graph object is null, so the native callback
                                                        // always receives some JSON string.
                                                        String resp = FacebookUtils.makeJSONError( -1, "Unknown error" );
                                                        if ( response != null ) {
                                                            FacebookRequestError error = response.getError();
                                                            if ( error != null ) {
                                                                resp = FacebookUtils.fromFacebookRequestErrorToJSON( error );
                                                            } else {
                                                                GraphObject obj = response.getGraphObject();
                                                                if ( obj != null ) {
                                                                    resp = obj.getInnerJSONObject().toString();
                                                                }
                                                            }
                                                        }
                                                        final String responseJSON = resp;
                                                
                                                        NativeApplication.getInstance().processEvent( new Runnable() { 
                                                            public void run() {
                                                                nativeCallCallback( callbackData, responseJSON );
                                                            }
                                                        } );                                
                                                    }
                                                } ).executeAsync();
                                    }
                                }
                            } ).executeAsync();
                        }
                    } );
                    
                } else {
                    NativeApplication.getInstance().processEvent( new Runnable() { 
                        public void run() {
                            nativeCallCallback( callbackData, FacebookUtils.makeJSONError( -1, "User not logged in." ) );
                        }
                    } );                    
                }
            }
        } );
        
    }
    
    /**
     * Calls the callback at once with OPENED and no exception when publish_actions is already
     * granted, compared case-insensitively. Otherwise it asks an open session for publish_actions
     * and forwards whatever state and exception that request produces. A session that is not open
     * gets CLOSED and a FacebookException instead.
     */
    private void performPublishAction( final PerformPublishActionsCallback callback ) {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                List<String> permissions = session.getPermissions();
                for ( String permission : permissions ) {
                    if ( permission.equalsIgnoreCase("publish_actions") ) {
                        // The early return skips the permission dialog when the permission is
                        // already present.
                        callback.performPublishActionsCallback(session, SessionState.OPENED, null);
                        return;
                    }
                }
                if ( ( session != null ) && session.isOpened() ) {
                    List<String> additionalPermissions = new ArrayList<String>();
                    additionalPermissions.add( "publish_actions" );
                    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest( activity, additionalPermissions );
                    request.setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK );
                    requestPermissionsCallback = new Session.StatusCallback() {
                        public void call( Session session, SessionState state, Exception exception ) {
                            // Removes itself before forwarding so that later state changes on the
                            // session, such as token updates, do not run the publish action a
                            // second time.
                            session.removeCallback( requestPermissionsCallback );
                            if ( ( exception != null ) && ( ( state == SessionState.OPENED ) || ( state == SessionState.OPENED_TOKEN_UPDATED ) ) ) {
                                callback.performPublishActionsCallback( session, state, exception );
                            } else {
                                callback.performPublishActionsCallback( session, state, exception );
                            }
                        }
                    };
                    // The callback is registered on the session, not on the request, so it hears
                    // the next state change that requestNewPublishPermissions causes.
                    session.addCallback( requestPermissionsCallback );
                    session.requestNewPublishPermissions( request );
                } else {
                    callback.performPublishActionsCallback( session, SessionState.CLOSED, new FacebookException( "Session is not opened" ) );
                }
            }
        } );
    }
    
    /**
     * Receives the session, the resulting state and any exception, and leaves each caller to
     * decide whether to act. Of its four callers, only requestMessagePublicationWithoutDialog
     * checks the state before publishing.
     */
    private interface PerformPublishActionsCallback {
        public void performPublishActionsCallback( Session session, SessionState state, Exception exception );
    }
    
    /**
     * Requests extra permissions for the active session and answers the native pointer once the
     * session reports back. permissionsType "publish", in any case, asks for publish permissions,
     * and any other value asks for read permissions.
     */
    public void requestAdditionalPermissions( String permissionsType, String permissions, long callbackPtr ) {
        final long finalCallbackPtr = callbackPtr;
        final String finalPermissions = permissions;
        final String finalPermissionsType = permissionsType;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                // Split on commas without trimming, so "email, user_likes" requests "email" and "
                // user_likes" with a leading space.
                List<String> requestedPermissions = Arrays.asList(finalPermissions.split(","));
                Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, requestedPermissions);
                request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                requestPermissionsCallback = new Session.StatusCallback() {
                    public void call( Session session, SessionState state, Exception exception ) {
                        session.removeCallback( requestPermissionsCallback );
                        // The reply is exception JSON when an exception arrives and "{}"
                        // otherwise. The success payload therefore does not say which permissions
                        // were granted.
                        final String responseJSON = ( exception != null )? FacebookUtils.fromExceptionToJSON( exception ) : FacebookUtils.verifyJSONString( "{}" ); 
                        NativeApplication.getInstance().processEvent( new Runnable() { 
                            public void run() {
                                nativeCallCallback( finalCallbackPtr, responseJSON );
                            }
                        } );                         
                    }
                };
                session.addCallback( requestPermissionsCallback );
                if (finalPermissionsType.equalsIgnoreCase("publish"))
                    session.requestNewPublishPermissions(request);
                else 
                    session.requestNewReadPermissions(request);
            }
        } );
    }
    
    /**
     * Native-facing counterpart of requestLogin. The comma-separated "scope" option becomes the
     * read permissions requested at open, for example "email,user_friends" gives two permissions.
     * The reply goes to the native pointer through postLoginCallMeRequest or as error JSON.
     */
    public void loginCall( HashMap<String, Object> opts, long callbackPtr ) {
        final long finalCallbackPtr = callbackPtr;
        final HashMap<String, Object> finalOpts = opts;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session == null ) || session.isClosed() ) {
                    session = new Session.Builder( activity ).setApplicationId( applicationId ).build();
                    Session.setActiveSession( session );
                }
                if ( !session.isOpened() ) {
                    Session.OpenRequest openRequest = new Session.OpenRequest( activity );

                    if ( openRequest != null ) {
                        String scope = (String)finalOpts.get("scope");
                        // scope is split without trimming, so entries after a ", " separator keep
                        // a leading space.
                        List<String> permissions = Arrays.asList(scope.split(","));
                        
                        openRequest.setLoginBehavior( SessionLoginBehavior.SSO_WITH_FALLBACK );
                        openRequest.setPermissions( permissions );
                        sessionCallback = new Session.StatusCallback() {
                            @Override
                            public void call( Session session, SessionState state, Exception exception ) {
                                // As in requestLogin, each terminal state removes this callback, so
                                // a later token update does not answer the callback pointer again.
                                if ( state == SessionState.OPENED ) {
                                    session.removeCallback( sessionCallback );
                                    postLoginCallMeRequest( finalCallbackPtr );
                                } else if ( state == SessionState.CLOSED_LOGIN_FAILED ) {
                                    session.removeCallback( sessionCallback );
                                    final String responseJSON = FacebookUtils.fromExceptionToJSON( exception );
                                    NativeApplication.getInstance().processEvent( new Runnable() { 
                                        public void run() {
                                            nativeCallCallback( finalCallbackPtr, responseJSON );
                                        }
                                    } );                                            
                                } else if ( state == SessionState.OPENED_TOKEN_UPDATED ) {
                                    session.removeCallback( sessionCallback );
                                    postLoginCallMeRequest( finalCallbackPtr );
                                }
                            }
                        };

                        openRequest.setCallback( sessionCallback );
                        session.openForRead( openRequest );
                    }

                } else if ( ( session != null ) && ( session.isOpened() ) ) {
                    // The session is already open, so the requested scope is not applied and only
                    // the user lookup and "connected" reply follow.
                    postLoginCallMeRequest( finalCallbackPtr );
                } else {
                    final String responseJSON = FacebookUtils.makeJSONError( -1, "Login error" );
                    NativeApplication.getInstance().processEvent( new Runnable() { 
                        public void run() {
                            nativeCallCallback( finalCallbackPtr, responseJSON );
                        }
                    } );                                            
                }
            }
        } );
    }
    
    /**
     * Fetches /me to fill loggedInUserInfo, which later score and achievement calls rely on. It
     * then answers with a fixed payload carrying status "connected" and an empty authResponse, so
     * the user's data itself is not sent to the native side.
     */
    private void postLoginCallMeRequest( long callbackPtr ) {
        final long finalCallbackPtr = callbackPtr;

        Session session = Session.getActiveSession();
        if ( ( session != null ) && ( session.isOpened() ) ) {
            Request.newMeRequest( session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted( GraphUser user, Response response ) {
                    String resp = FacebookUtils.makeJSONError( -1, "Unknown error" );
                    // Starts as "Unknown error", but that value is always replaced because both
                    // branches below assign resp.
                    if ( response.getError() != null ) {
                        resp = FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() );
                    } else {
                        loggedInUserInfo = FacebookUtils.fromGraphUserToUserInfo( user );
                        resp = FacebookUtils.verifyJSONString( "{ authResponse : '' , status : 'connected'}" );
                    }
                    final String responseJSON = resp;
                    NativeApplication.getInstance().processEvent( new Runnable() { 
                        public void run() {
                            nativeCallCallback( finalCallbackPtr, responseJSON );
                        }
                    } );                                            
                }
            } ).executeAsync();
        } else {
            final String responseJSON = FacebookUtils.makeJSONError( -1, "User not logged in" );
            NativeApplication.getInstance().processEvent( new Runnable() { 
                public void run() {
                    nativeCallCallback( finalCallbackPtr, responseJSON );
                }
            } );                                            
        }
                
    }
        
    /**
     * Same teardown as requestLogout, including clearing the cached token and both caches, but it
     * answers the native pointer with "{}" instead of calling notifyOnLogout.
     */
    public void logoutCall( long callbackPtr ) {
        final long finalCallbackPtr = callbackPtr;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    session.closeAndClearTokenInformation();
                }
                allAchievements = null;
                loggedInUserInfo = null;
                
                final String responseJSON = FacebookUtils.verifyJSONString( "{}"  );
                NativeApplication.getInstance().processEvent( new Runnable() { 
                    public void run() {
                        nativeCallCallback( finalCallbackPtr, responseJSON );
                    }
                } );                                            
            }
        } );
    }
    
    /**
     * force is not used. The status is "connected" only for an open session and the empty string
     * otherwise, so a signed-out reply carries status "".
     */
    public void getLoginStatusCall( boolean force, long callbackDataPtr ) {
        final long finalCallbackDataPtr = callbackDataPtr;

        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                String status = "";
                if ( ( session != null ) && ( session.isOpened() ) ) {
                    status = "connected";
                }
                final String responseJSON = FacebookUtils.verifyJSONString( "{ status : \"" + status + "\" }" );
                
                NativeApplication.getInstance().processEvent( new Runnable() { 
                    public void run() {
                        nativeCallCallback( finalCallbackDataPtr, responseJSON );
                    }
                } );                                            
            }
        } );
    }
    
    /**
     * Runs an arbitrary Graph path for the native side. Only "get", in any case, maps to GET, and
     * every other value, including "delete", is sent as POST. The reply is error JSON, or the
     * response's inner JSON object, or "Unknown error" when the response has neither.
     */
    public void apiCall( String openGraph, final String httpMethod, final HashMap<String, Object> params, long callbackDataPtr ) {
        final long finalCallbackDataPtr = callbackDataPtr;
        final String finalOpenGraph = openGraph;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    Bundle bparams = FacebookUtils.fromHashmapToBundle( params );
                    HttpMethod method = httpMethod.equalsIgnoreCase( "get" )? HttpMethod.GET : HttpMethod.POST;
                    Request request = new Request( session, finalOpenGraph, bparams, method, new Request.Callback() {
                        @Override
                        public void onCompleted( Response response ) {
                            String resp = FacebookUtils.makeJSONError( -1, "Unknown error" );
                            if ( response.getError() != null ) {
                                resp = FacebookUtils.fromFacebookRequestErrorToJSON( response.getError() );
                            } else if ( response.getGraphObject() != null ) {
                                resp = response.getGraphObject().getInnerJSONObject().toString();
                            }
                            final String responseJSON = resp;
                            NativeApplication.getInstance().processEvent( new Runnable() { 
                                public void run() {
                                    nativeCallCallback( finalCallbackDataPtr, responseJSON );
                                }
                            } );                                            
                        }
                    } );
                    request.executeAsync();
                } else {
                    NativeApplication.getInstance().processEvent( new Runnable() { 
                        public void run() {
                            nativeCallCallback( finalCallbackDataPtr, FacebookUtils.makeJSONError( -1, "User not logged in."  ) );
                        }
                    } );                    
                }
            }
        });
    }
    
    /**
     * Shows an SDK web dialog for the native side. Only "apprequests" and "feed" are recognised,
     * case-insensitively, and any other name is answered with an error JSON containing the name.
     */
    public void uiCall( final String methodName, HashMap<String, Object> params, long callbackPtr ) {
        final long finalCallbackPtr = callbackPtr;
        final HashMap<String, Object> finalParams = params;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();
                if ( ( session != null ) && ( !session.isClosed() ) ) {
                    Bundle parameters = FacebookUtils.fromHashmapToBundle( finalParams );
                    
                    WebDialog dialog;
                    if ( methodName.equalsIgnoreCase( "apprequests" ) ) {
                        dialog = ( new WebDialog.RequestsDialogBuilder( activity, session, parameters ) ).build();
                        // The listener is attached after build and before show, so it is in place
                        // before any user action can complete the dialog.
                        dialog.setOnCompleteListener( new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete( Bundle values, FacebookException error ) {
                                String resp = null;
                                // Only the "request" key is copied from a non-empty result, and
                                // other returned values are dropped. A completion with no error
                                // and empty values is reported as a user cancel.
                                if ( ( error == null ) && ( !values.isEmpty() ) ) {
                                    Bundle b = new Bundle();
                                    b.putString( "request", values.getString( "request" ) );
                                    resp = FacebookUtils.fromBundleToJSON( b );
                                } else if ( error != null ) {
                                    resp = FacebookUtils.fromExceptionToJSON( error );
                                } else {
                                    resp = "{\"error\": \"User canceled the dialog\"}";
                                }

                                final String responseJSON = resp;
                                NativeApplication.getInstance().processEvent( new Runnable() { 
                                    public void run() {
                                        nativeCallCallback( finalCallbackPtr, responseJSON );
                                    }
                                } );                                            
                            }
                        } );
                        dialog.show();
                    } else if ( methodName.equalsIgnoreCase( "feed" ) ) {
                        dialog = ( new WebDialog.FeedDialogBuilder( activity, session, parameters ) ).build();
                        dialog.setOnCompleteListener( new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete( Bundle values, FacebookException error ) {
                                String resp = null;
                                // Only "post_id" is passed back from a successful feed dialog.
                                // Empty values without an error are treated as a cancel, as in the
                                // requests branch.
                                if ( ( error == null ) && ( !values.isEmpty() ) ) {
                                    Bundle b = new Bundle();
                                    b.putString( "post_id", values.getString( "post_id" ) );
                                    resp = FacebookUtils.fromBundleToJSON( b );
                                } else if ( error != null ) {
                                    resp = FacebookUtils.fromExceptionToJSON( error );
                                } else {
                                    resp = "{\"error\": \"User canceled the dialog\"}";
                                }
                                final String responseJSON = resp;
                                NativeApplication.getInstance().processEvent( new Runnable() { 
                                    public void run() {
                                        nativeCallCallback( finalCallbackPtr, responseJSON );
                                    }
                                } );                                            
                            }
                        } );
                        dialog.show();
                    } else {
                        NativeApplication.getInstance().processEvent( new Runnable() { 
                            public void run() {
                                nativeCallCallback( finalCallbackPtr, "{\"error\": \"Invalid uiCall method: " + methodName + "\"}"  );
                            }
                        } );
                    }
                } else {
                    NativeApplication.getInstance().processEvent( new Runnable() { 
                        public void run() {
                            nativeCallCallback( finalCallbackPtr, FacebookUtils.makeJSONError( -1, "User not logged in."  ) );
                        }
                    } );                    
                }
            }
        } );
    }
    
    /**
     * Unlike most entry points, this runs on the caller's thread without runOnUiThread. Only one
     * pointer is kept, so a second call made before a result arrives replaces the first pointer,
     * and the earlier caller is never answered.
     */
    public void showFriendPicker( final long callbackPtr ) {
        Session session = Session.getActiveSession();
        // The picker starts only with an open session. Otherwise the native callback gets the
        // same "User not logged in." error as uiCall.
        if ( ( session != null ) && ( session.isOpened() ) ) {
            activityCallback = callbackPtr;
            Session.setActiveSession(session);
            Intent i = new Intent();
            i.setData( PickerActivity.FRIEND_PICKER );
            i.setClass( activity, PickerActivity.class );
            // The result comes back through the activity's onActivityResult, which must forward it
            // to handleContent for the native pointer to be answered.
            activity.startActivityForResult( i, FRIENDS_PICKER_REQUEST_CODE );
        } else {
            NativeApplication.getInstance().processEvent( new Runnable() { 
                public void run() {
                    nativeCallCallback( callbackPtr, FacebookUtils.makeJSONError( -1, "User not logged in."  ) );
                }
            } );
        }
    }
    
    public String getMobileCookie() {
        String[] columns = {
                ATTRIBUTION_ID_COLUMN_NAME };
        
        Cursor c = activity.getContentResolver().query( ATTRIBUTION_ID_CONTENT_URI,
                columns, null, null, null );
        // Returns null when the provider cannot be queried or has no row. Otherwise returns the
        // first row's attribution id. The cursor is closed on both paths.
        try {
            if ( c != null && c.moveToFirst() ) {
                return c.getString( c.getColumnIndex( ATTRIBUTION_ID_COLUMN_NAME ) );
            } else {
                return null;
            }
        } finally {
            if ( c != null ) {
                c.close();
            }
        }
    }

    
    /**
     * Returns true only for the friend-picker request code. Every other code is passed to the
     * active session's onActivityResult so that SDK login and permission flows can finish, yet
     * false is still returned for those.
     */
    public boolean handleContent( int requestCode, int resultCode, Intent data ) {
        boolean handled = false;
        if (requestCode == FRIENDS_PICKER_REQUEST_CODE) {
            String responseJSON = null;
            // OK with no "friend_picker_result" extra becomes an empty data list. Canceled with no
            // extra becomes a cancel error. Any other result code leaves the JSON null, and that
            // null is what the native callback receives.
            if (resultCode == Activity.RESULT_OK ) {
                if (data != null) {
                    responseJSON = data.getExtras().getString("friend_picker_result");
                }
                if (responseJSON == null) {
                    responseJSON = FacebookUtils.verifyJSONString( "{\"data\":[]}" );
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    responseJSON = data.getExtras().getString("friend_picker_result");
                }
                if (responseJSON == null) {
                    responseJSON = FacebookUtils.verifyJSONString( "{ error : { code : -1, message: \"Operation canceled by the user\"} }" );
                }
            } 
            
            if ( activityCallback > 0 ) {
                // Called directly on the thread that delivers the activity result, not through
                // NativeApplication.processEvent as in the other paths.
                nativeCallCallback( activityCallback, responseJSON );
            }
            
            activityCallback = 0;            

            handled = true;
        } else {
            Session session = Session.getActiveSession();
            if ( session != null ) {
                session.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
        
        return handled;
    }
    
    /**
     * True when every element of subset appears in superset, using contains, so an empty subset
     * gives true. Permission names are compared case-sensitively here, unlike the publish_actions
     * checks.
     */
    private boolean isSubsetOf( Collection<String> subset, Collection<String> superset ) {
        boolean result = true;
        
        for ( String permission : subset ) {
            if (!superset.contains( permission ) ) {
                result = false;
                break;
            }
        }
        
        return result;        
    }
    
    /**
     * Implemented in native code. It receives the opaque pointer the native caller supplied,
     * together with the JSON reply, and most callers reach it through
     * NativeApplication.processEvent.
     */
    private native void nativeCallCallback( long callbackPtr, String jsonMessage );
}
