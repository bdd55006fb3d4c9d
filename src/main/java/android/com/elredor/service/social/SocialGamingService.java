/*
 * Adds leaderboard and achievement operations to SocialService, plus add and remove methods for
 * SocialGamingServiceListener objects. Every operation returns void, so results reach callers only
 * through side effects such as those listeners.
 */
package android.com.elredor.service.social;

public interface SocialGamingService extends SocialService
{
	public void requestUserAndFriendsScores(String leaderboardID, String timeScope);

	public void requestUserScore(String userID, String leaderboardID);
	
	/**
	 * The score comes first, before userID and leaderboardID, unlike the listener callbacks, which
	 * put score after them.
	 */
	public void submitUserScore(double score, String userID, String leaderboardID);

	public void showLeaderboardView(String leaderboardID);
	
	public void requestUserAchievements(String userID);
	
	public void requestAllAchievements();
	
	public void requestAchievementInfo(String achievementID);
	
	public void submitUserAchievement(String userID, String achievementID);
	
	public void resetUserAchievements(String userID);
	
	public void showUserAchievementsView(String userID);
		
	public void addSocialGamingServiceListener(SocialGamingServiceListener socialGamingServiceListener);

	public void removeSocialGamingServiceListener(SocialGamingServiceListener socialGamingServiceListener);
}
