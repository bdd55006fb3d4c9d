/*
 * Relays each social gaming callback this listener receives to a matching native method: score
 * requests and submissions, leaderboard and achievement views, and achievement queries,
 * submissions and resets. Each on... method wraps the call in a Runnable handed to
 * NativeApplication.getInstance().processEvent, so the native method runs only when that Runnable
 * is run. The first native argument identifies the service: its getNativeServicePointer value when
 * it implements NativeService, otherwise 0. All other arguments follow unchanged, and nulls are
 * forwarded as they are.
 */
package android.com.elredor.service.social;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.framework.NativeService;

public class NativeSocialGamingServiceListener implements SocialGamingServiceListener
{
	/**
	 * Parameters are final so the anonymous Runnable can read them later. The scores array is held
	 * by reference, so any change made to it before the Runnable runs is what native code sees.
	 */
	public void onRequestUserAndFriendsScoresSucceed(final SocialGamingService socialGamingService, final UserScoreInfo[] scores)
	{
		// getInstance() is evaluated now, when the callback fires; only the native call sits
		// inside the Runnable.
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				// A null service also fails the instanceof test and sends 0. For example, a
				// NativeAndroidSocialGamingServiceFacebook built with pointer 42 sends 42, while
				// any non-native SocialGamingService sends 0.
				nativeOnRequestUserAndFriendsScoresSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, scores);
			}
		});
	}
	
	/**
	 * Declared native with no Java body, so calling it throws UnsatisfiedLinkError if no native
	 * implementation has been linked.
	 */
	public native void nativeOnRequestUserAndFriendsScoresSucceed(long servicePointer, UserScoreInfo[] scores);
	
	/**
	 * Failure callbacks forward the request's own identifiers along with the error text, which
	 * lets native code match the failure to the user and leaderboard it asked about.
	 */
	public void onRequestUserAndFriendsScoresFailed(final SocialGamingService socialGamingService, final String userID, final String leaderboardID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run()  {
				nativeOnRequestUserAndFriendsScoresFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, leaderboardID, error);
			}
		});
	}
	
	public native void nativeOnRequestUserAndFriendsScoresFailed(long servicePointer, String userID, String leaderboardID, String error);
	
	/**
	 * Single-score counterpart of the scores callback; the UserScoreInfo object goes across as it
	 * is.
	 */
	public void onRequestUserScoreSucceed(final SocialGamingService socialGamingService, final UserScoreInfo score)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserScoreSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, score);
			}
		});
	}
	
	public native void nativeOnRequestUserScoreSucceed(long servicePointer, UserScoreInfo score);
	
	/**
	 * Uses the same argument order as the scores failure: pointer, userID, leaderboardID, error.
	 */
	public void onRequestUserScoreFailed(final SocialGamingService socialGamingService, final String userID, final String leaderboardID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run()  {
				nativeOnRequestUserScoreFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, leaderboardID, error);
			}
		});
	}
	
	public native void nativeOnRequestUserScoreFailed(long servicePointer, String userID, String leaderboardID, String error);
	
	/**
	 * The score is a primitive double captured by value, so native code receives the value passed
	 * to this method.
	 */
	public void onSubmitUserScoreSucceed(final SocialGamingService socialGamingService, final String userID, final String leaderboardID, final double score)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnSubmitUserScoreSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, leaderboardID, score);
			}
		});
	}
	
	public native void nativeOnSubmitUserScoreSucceed(long servicePointer, String userID, String leaderboardID, double score);
	
	/**
	 * Both score and error are forwarded, with score before error, matching the native signature.
	 */
	public void onSubmitUserScoreFailed(final SocialGamingService socialGamingService, final String userID, final String leaderboardID, final double score, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run()  {
				nativeOnSubmitUserScoreFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, leaderboardID, score, error);
			}
		});
	}

	/**
	 * Parameter order and types must stay in step with the call above and with the native
	 * implementation, since JNI binds by method name and descriptor.
	 */
	public native void nativeOnSubmitUserScoreFailed(long servicePointer, String userID, String leaderboardID, double score, String error);
	
	/**
	 * Leaderboard views have three callbacks (succeed, failed and closed), and only the failure
	 * carries error text.
	 */
	public void onLeaderboardViewSucceed(final SocialGamingService socialGamingService, final String leaderboardID)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnLeaderboardViewSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, leaderboardID);	
			}
		});
	}
	
	/**
	 * These are instance native methods, so the native side also receives this listener as the
	 * receiving object.
	 */
	public native void nativeOnLeaderboardViewSucceed(long servicePointer, String leaderboardID);
	
	public void onLeaderboardViewFailed(final SocialGamingService socialGamingService, final String leaderboardID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run()  {
				// Uses the same service-to-pointer mapping as the other callbacks: the
				// NativeService pointer, else 0.
				nativeOnLeaderboardViewFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, leaderboardID, error);	
			}
		});
	}
	
	public native void nativeOnLeaderboardViewFailed(long servicePointer, String leaderboardID, String error);

	/**
	 * Closing sends only the pointer and leaderboardID, like the success callback.
	 */
	public void onLeaderboardViewClosed(final SocialGamingService socialGamingService, final String leaderboardID)	
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnLeaderboardViewClosed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, leaderboardID);	
			}
		});
	}

	public native void nativeOnLeaderboardViewClosed(long servicePointer, String leaderboardID);
	
	/**
	 * The achievements array is passed by reference, with the same timing caveat as the score
	 * arrays.
	 */
	public void onRequestUserAchievementsSucceed(final SocialGamingService socialGamingService, final String userID, final AchievementInfo[] achievements)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				// userID goes before the array here, while the all-achievements callback sends the
				// array alone.
				nativeOnRequestUserAchievementsSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, achievements);
			}
		});
	}
	
	public native void nativeOnRequestUserAchievementsSucceed(long servicePointer, String userID, AchievementInfo[] achievements);
	
	/**
	 * Unlike the score failures, this one carries no leaderboardID, only userID and error.
	 */
	public void onRequestUserAchievementsFailed(final SocialGamingService socialGamingService, final String userID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestUserAchievementsFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, error);
			}
		});
	}
	
	public native void nativeOnRequestUserAchievementsFailed(long servicePointer, String userID, String error);
	
	/**
	 * Not tied to a user: only the pointer and the achievement array reach native code.
	 */
	public void onRequestAllAchievementsSucceed(final SocialGamingService socialGamingService, final AchievementInfo[] achievements)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestAllAchievementsSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, achievements);
			}
		});
	}
	
	public native void nativeOnRequestAllAchievementsSucceed(long servicePointer, AchievementInfo[] achievements);
	
	/**
	 * Sends only the pointer and the error text.
	 */
	public void onRequestAllAchievementsFailed(final SocialGamingService socialGamingService, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestAllAchievementsFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, error);	
			}
		});
	}
	
	public native void nativeOnRequestAllAchievementsFailed(long servicePointer, String error);
	
	/**
	 * Carries no separate achievementID argument, unlike the failure callback below, which
	 * forwards one.
	 */
	public void onRequestAchievementInfoSucceed(final SocialGamingService socialGamingService, final AchievementInfo achievement)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestAchievementInfoSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, achievement);
			}
		});
	}
	
	public native void nativeOnRequestAchievementInfoSucceed(long servicePointer, AchievementInfo achievement);
	
	public void onRequestAchievementInfoFailed(final SocialGamingService socialGamingService, final String achievementID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnRequestAchievementInfoFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, achievementID, error);
			}
		});
	}
	
	public native void nativeOnRequestAchievementInfoFailed(long servicePointer, String achievementID, String error);
	
	/**
	 * Success and failure both carry userID and achievementID; failure adds the error as its last
	 * argument.
	 */
	public void onSubmitUserAchievementSucceed(final SocialGamingService socialGamingService, final String userID, final String achievementID)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnSubmitUserAchievementSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, achievementID);
			}
		});		
	}
	
	public native void nativeOnSubmitUserAchievementSucceed(long servicePointer, String userID, String achievementID);
	
	public void onSubmitUserAchievementFailed(final SocialGamingService socialGamingService, final String userID, final String achievementID, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnSubmitUserAchievementFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, achievementID, error);
			}
		});	
	}
	
	public native void nativeOnSubmitUserAchievementFailed(long servicePointer, String userID, String achievementID, String error);
	
	/**
	 * Reset callbacks carry only the userID, plus the error on failure.
	 */
	public void onResetUserAchievementsSucceed(final SocialGamingService socialGamingService, final String userID)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnResetUserAchievementsSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID);
			}
		});	
	}
	
	public native void nativeOnResetUserAchievementsSucceed(long servicePointer, String userID);
	
	public void onResetUserAchievementsFailed(final SocialGamingService socialGamingService, final String userID, final String error)	
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnResetUserAchievementsFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, userID, error);
			}
		});	
	}
	
	public native void nativeOnResetUserAchievementsFailed(long servicePointer, String userID, String error);
	
	/**
	 * Achievement view callbacks send no userID, so from this call native code cannot tell whose
	 * achievements were shown.
	 */
	public void onAchievementsViewSucceed(final SocialGamingService socialGamingService)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnAchievementsViewSucceed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0);
			}
		});
	}
	
	public native void nativeOnAchievementsViewSucceed(long servicePointer);
	
	public void onAchievementsViewFailed(final SocialGamingService socialGamingService, final String error)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnAchievementsViewFailed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0, error);
			}
		});
	}
	
	public native void nativeOnAchievementsViewFailed(long servicePointer, String error);
	
	/**
	 * Sends only the pointer, the same as the success callback.
	 */
	public void onAchievementsViewClosed(final SocialGamingService socialGamingService)
	{
		NativeApplication.getInstance().processEvent( new Runnable() {
			@Override
			public void run() {
				nativeOnAchievementsViewClosed( (socialGamingService instanceof NativeService) ? ((NativeService)socialGamingService).getNativeServicePointer() : 0);
			}
		});
	}
	
	public native void nativeOnAchievementsViewClosed(long servicePointer);
}
