/*
 * Fans out the results of score, leaderboard and achievement operations to registered gaming
 * listeners, on top of the login and user events handled by AbstractSocialService. Subclasses call
 * the notify methods when an operation finishes. Each notify method takes a snapshot array of the
 * listener list through toSocialGamingServiceListenerArray, then calls the matching callback on
 * every listener in the order they were added, passing this service as the source. The listener
 * list is the only shared state, and it is touched only inside synchronized methods, so
 * registration from other threads cannot corrupt it while a dispatch runs.
 */
package android.com.elredor.service.social;

import java.util.ArrayList;

public abstract class AbstractSocialGamingService extends AbstractSocialService implements SocialGamingService
{

    /**
     * Registered gaming listeners in insertion order, with no duplicates by equals and never null.
     * This list is separate from the social listener list in the superclass, so a listener must be
     * added to each list it wants events from.
     */
    private ArrayList<SocialGamingServiceListener> socialGamingServiceListeners = new ArrayList<SocialGamingServiceListener>();

    /**
     * Copies the list into a fresh array while holding this object's lock. Dispatching over the
     * copy lets a listener add or remove listeners inside its callback without a
     * ConcurrentModificationException, and the lock is released while callbacks run. A listener
     * removed during a dispatch still gets the event in progress; one added during it waits for
     * the next event.
     */
    private synchronized SocialGamingServiceListener[] toSocialGamingServiceListenerArray()
    {
        SocialGamingServiceListener socialGamingServiceListenersArray[] = new SocialGamingServiceListener[socialGamingServiceListeners.size()];
        return socialGamingServiceListeners.toArray(socialGamingServiceListenersArray);
    }

    /**
     * Not synchronized, so callbacks run on the calling thread over the snapshot. If a listener
     * throws, the exception propagates and the listeners after it are not called for this event.
     */
    public void notifyOnRequestUserAndFriendsScoresSucceed(UserScoreInfo[] scores)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserAndFriendsScoresSucceed(this, scores);
        }
    }

    /**
     * Failure counterpart of the friends scores request: listeners get the user and leaderboard
     * IDs plus the error text instead of score entries.
     */
    public void notifyOnRequestUserAndFriendsScoresFailed(String userID, String leaderboardID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserAndFriendsScoresFailed(this, userID, leaderboardID, error);
        }
    }

    /**
     * Delivers a single UserScoreInfo rather than an array. With no listeners registered, the
     * snapshot is empty and nothing happens.
     */
    public void notifyOnRequestUserScoreSucceed(UserScoreInfo score)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserScoreSucceed(this, score);
        }
    }

    public void notifyOnRequestUserScoreFailed(String userID, String leaderboardID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserScoreFailed(this, userID, leaderboardID, error);
        }
    }

    /**
     * Echoes the submitted score, with its user and leaderboard IDs, to every listener.
     */
    public void notifyOnSubmitUserScoreSucceed(String userID, String leaderboardID, double score)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onSubmitUserScoreSucceed(this, userID, leaderboardID, score);
        }
    }

    /**
     * The failure carries the same three values as the success plus the error text, so a listener
     * can see which submission failed.
     */
    public void notifyOnSubmitUserScoreFailed(String userID, String leaderboardID, double score, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onSubmitUserScoreFailed(this, userID, leaderboardID, score, error);
        }
    }

    /**
     * There are three leaderboard view events (succeed, failed and closed), each keyed by the
     * leaderboard ID; only the failure adds an error string.
     */
    public void notifyOnLeaderboardViewSucceed(String leaderboardID)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onLeaderboardViewSucceed(this, leaderboardID);
        }
    }

    public void notifyOnLeaderboardViewFailed(String leaderboardID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onLeaderboardViewFailed(this, leaderboardID, error);
        }
    }

    public void notifyOnLeaderboardViewClosed(String leaderboardID)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onLeaderboardViewClosed(this, leaderboardID);
        }
    }

    /**
     * Achievement results for one user. The same array reference is handed to every listener, so
     * all of them see the same array object.
     */
    public void notifyOnRequestUserAchievementsSucceed(String userID, AchievementInfo[] achievements)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserAchievementsSucceed(this, userID, achievements);
        }
    }

    public void notifyOnRequestUserAchievementsFailed(String userID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestUserAchievementsFailed(this, userID, error);
        }
    }

    /**
     * Unlike the per-user variant, the all-achievements events carry no user ID, and the failure
     * carries only the error.
     */
    public void notifyOnRequestAllAchievementsSucceed(AchievementInfo[] achievements)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestAllAchievementsSucceed(this, achievements);
        }
    }

    public void notifyOnRequestAllAchievementsFailed(String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestAllAchievementsFailed(this, error);
        }
    }

    /**
     * Single achievement lookup. The failure passes the requested achievement ID in place of an
     * AchievementInfo.
     */
    public void notifyOnRequestAchievementInfoSucceed(AchievementInfo achievement)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestAchievementInfoSucceed(this, achievement);
        }
    }

    public void notifyOnRequestAchievementInfoFailed(String achievementID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onRequestAchievementInfoFailed(this, achievementID, error);
        }
    }

    /**
     * Submission events name both the user and the achievement; the failure adds the error text.
     */
    public void notifyOnSubmitUserAchievementSucceed(String userID, String achievementID)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onSubmitUserAchievementSucceed(this, userID, achievementID);
        }
    }

    public void notifyOnSubmitUserAchievementFailed(String userID, String achievementID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onSubmitUserAchievementFailed(this, userID, achievementID, error);
        }
    }

    /**
     * Reset events carry only the user ID, plus the error text on failure.
     */
    public void notifyOnResetUserAchievementsSucceed(String userID)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onResetUserAchievementsSucceed(this, userID);
        }
    }

    public void notifyOnResetUserAchievementsFailed(String userID, String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onResetUserAchievementsFailed(this, userID, error);
        }
    }

    public void notifyOnAchievementsViewSucceed(SocialGamingService socialGamingService)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onAchievementsViewSucceed(this);
        }
    }

    /**
     * Achievements view events are success, failure with error text, and closed; each callback
     * receives this service as its source.
     */
    public void notifyOnAchievementsViewFailed(String error)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onAchievementsViewFailed(this, error);
        }
    }

    public void notifyOnAchievementsViewClosed(SocialGamingService socialGamingService)
    {
        SocialGamingServiceListener[] socialGamingServiceListenersArray = this.toSocialGamingServiceListenerArray();
        for (SocialGamingServiceListener socialGamingListener : socialGamingServiceListenersArray)
        {
            socialGamingListener.onAchievementsViewClosed(this);
        }
    }

    /*******
     * - SocialGamingService Interface Methods
     ********/

  public synchronized void addSocialGamingServiceListener(SocialGamingServiceListener listener)
  {
    // Null is rejected with a NullPointerException rather than stored, which keeps the list free
    // of nulls; the notify loops call each element directly and rely on that.
    if(listener == null)
      throw new NullPointerException("The given social gaming service listener cannot be null.");
    
    // contains compares by equals, so adding the same listener twice does nothing and it still
    // receives each event once.
    if (!socialGamingServiceListeners.contains(listener))
        socialGamingServiceListeners.add(listener);
  }
  
  public synchronized void removeSocialGamingServiceListener(SocialGamingServiceListener listener)
  {
    // Removes the first equal entry. Removing a listener that was never added, or null, changes
    // nothing.
    socialGamingServiceListeners.remove(listener);
  }
}
