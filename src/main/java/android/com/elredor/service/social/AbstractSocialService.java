/*
 * Keeps a list of SocialServiceListener objects and broadcasts to them the outcome of
 * initialization, login, logout, user info, profile image, friends list and message publication
 * requests. Subclasses report each result through a notify method. That method snapshots the list
 * under this object's lock, then calls the matching callback on each listener outside the lock,
 * passing this service as the source. Registration and removal are synchronized on the same lock,
 * so they may run on other threads while a broadcast proceeds. AbstractSocialGamingService extends
 * this class and keeps its own separate listener list.
 */
package android.com.elredor.service.social;

import java.util.ArrayList;

public abstract class AbstractSocialService implements SocialService
{

    /**
     * Insertion ordered and free of null and of equal duplicates; it is changed only under the
     * lock.
     */
    private ArrayList<SocialServiceListener> socialServiceListeners = new ArrayList<SocialServiceListener>();
    
    /**
     * The snapshot is taken under the lock, and the returned array is independent of the list. A
     * callback that registers or removes listeners therefore affects later broadcasts, not the one
     * iterating this array.
     */
    private synchronized SocialServiceListener[] toSocialServiceListenerArray()
    {
        SocialServiceListener[] socialServiceListenersArray = new SocialServiceListener[socialServiceListeners.size()];
        return socialServiceListeners.toArray(socialServiceListenersArray);
    }

    /**
     * The data object is passed through untouched to each listener; its type is whatever the
     * subclass supplies.
     */
    public void notifyOnRequestInitializationSucceed(Object data)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestInitializationSucceed(this, data);
        }
    }

    public void notifyOnRequestInitializationFailed(Object data, String error)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestInitializationFailed(this, data, error);
        }
    }

    /**
     * Login events: success carries the logged-in UserInfo, failure only the error text.
     */
    public void notifyOnRequestLoginSucceed(UserInfo userInfo)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestLoginSucceed(this, userInfo);
        }
    }

    public void notifyOnRequestLoginFailed(String error)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestLoginFailed(this, error);
        }
    }

    /**
     * Logout passes nothing but the service itself.
     */
    public void notifyOnLogout()
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onLogout(this);
        }
    }

    public void notifyOnRequestUserInfoSucceed(UserInfo userInfo)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserInfoSucceed(this, userInfo);
        }
    }

    public void notifyOnRequestUserInfoFailed(String userID, String error)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserInfoFailed(this, userID, error);
        }
    }

    /**
     * Image URL events include the user ID in both the success and the failure callbacks.
     */
    public void notifyOnRequestUserImageURLSucceed(String userID, String imageURL)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserImageURLSucceed(this, userID, imageURL);
        }
    }

    public void notifyOnRequestUserImageURLFailed(String userID, String error)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserImageURLFailed(this, userID, error);
        }
    }

    /**
     * Friends list result for the given user; every listener receives the same array reference.
     */
    public void notifyOnRequestUserFriendsUserInfosSucceed(String userID, UserInfo[] friendsInfo)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserFriendsUserInfosSucceed(this, userID, friendsInfo);
        }
    }

    public void notifyOnRequestUserFriendsUserInfosFailed(String userID, String error)
    {

        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestUserFriendsUserInfosFailed(this, userID, error);
        }
    }
        
    /**
     * Publication events pass the Message back, and the failure adds the error text.
     */
    public void notifyOnRequestMessagePublicationSucceed(Message message)
    {
        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestMessagePublicationSucceed(this, message);
        }
    }

    public void notifyOnRequestMessagePublicationFailed(Message message, String error)
    {
        SocialServiceListener[] socialServiceListenersArray = this.toSocialServiceListenerArray();
        for (SocialServiceListener socialServiceListener : socialServiceListenersArray)
        {
            socialServiceListener.onRequestMessagePublicationFailed(this, message, error);
        }
    }        

    /**
     * Null throws a NullPointerException instead of being stored. An equal listener already
     * present is not added again, so it gets each event only once.
     */
    public synchronized void addSocialServiceListener(SocialServiceListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("The given social service listener cannot be null.");
        }
        if (!socialServiceListeners.contains(listener))
        {
            socialServiceListeners.add(listener);
        }
    }

    public synchronized void removeSocialServiceListener(SocialServiceListener listener)
    {
        // Has no effect if the listener is not in the list.
        socialServiceListeners.remove(listener);
    }
}
