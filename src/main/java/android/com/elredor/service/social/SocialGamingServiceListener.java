/*
 * Declares the callbacks through which a SocialGamingService reports the outcome of its score,
 * leaderboard and achievement operations. Every operation has a Succeed and a Failed callback, and
 * each of the two view operations also has a Closed callback. Each callback receives the reporting
 * service first, so one listener can serve more than one service. Failed callbacks carry a details
 * string together with the identifiers of the request, since there is no result object to identify
 * it.
 */
package android.com.elredor.service.social;

public interface SocialGamingServiceListener
{
	void onSubmitUserScoreSucceed( SocialGamingService socialGamingService,
			String userID, String leaderboardID, double score );
	void onSubmitUserScoreFailed( SocialGamingService socialGamingService,
			String userID, String leaderboardID, double score, String details );
	
	/**
	 * On success the user and leaderboard are read from the UserScoreInfo; the failure callback
	 * takes them as separate arguments instead.
	 */
	void onRequestUserScoreSucceed( SocialGamingService socialGamingService,
			UserScoreInfo userScoreInfo );
	void onRequestUserScoreFailed( SocialGamingService socialGamingService,
			String userID, String leaderboardID, String details );
	
	void onRequestUserAndFriendsScoresSucceed( SocialGamingService socialGamingService,
			UserScoreInfo[] userScoreInfos );
	void onRequestUserAndFriendsScoresFailed( SocialGamingService socialGamingService,
			String userID, String leaderboardID, String details );
	
	
	/**
	 * Closed is separate from Succeed, so a listener can tell the view opening apart from the view
	 * being dismissed.
	 */
	void onLeaderboardViewSucceed( SocialGamingService socialGamingService,
			String leaderboardID );
	void onLeaderboardViewClosed( SocialGamingService socialGamingService,
			String leaderboardID );
	void onLeaderboardViewFailed( SocialGamingService socialGamingService,
			String leaderboardID, String details );
	
	
	void onSubmitUserAchievementSucceed( SocialGamingService socialGamingService,
			String userID, String achievementID );
	void onSubmitUserAchievementFailed( SocialGamingService socialGamingService,
			String userID, String achievementID, String details );

	void onResetUserAchievementsSucceed( SocialGamingService socialGamingService,
			String userID );
	void onResetUserAchievementsFailed( SocialGamingService socialGamingService,
			String userID, String details );
	
	void onAchievementsViewSucceed( SocialGamingService socialGamingService );
	void onAchievementsViewClosed( SocialGamingService socialGamingService );
	void onAchievementsViewFailed( SocialGamingService socialGamingService,
			String details );
	
	void onRequestUserAchievementsSucceed( SocialGamingService socialGamingService,
			String userID, AchievementInfo[] achievementInfos );
	void onRequestUserAchievementsFailed( SocialGamingService socialGamingService,
			String userID, String details );
	
	void onRequestAchievementInfoSucceed( SocialGamingService socialGamingService,
			AchievementInfo achievementInfo );
	void onRequestAchievementInfoFailed( SocialGamingService socialGamingService,
			String achievementID, String details );
	
	/**
	 * Unlike the per-user achievement request, neither of these callbacks takes a user ID.
	 */
	void onRequestAllAchievementsSucceed( SocialGamingService socialGamingService,
			AchievementInfo[] achievementInfos );
	void onRequestAllAchievementsFailed( SocialGamingService socialGamingService,
			String details );
}
