/*
 * Stand-in for the native engine's side of NativeSocialGamingServiceListener: records each of its native
 * calls in the Engine journal, the service pointer first and each data object as the hash map
 * that native code reads from it.
 */
package com.elredor.engine;

import static com.elredor.engine.ShadowNativeSocialServiceListener.maps;

import android.com.elredor.service.social.AchievementInfo;
import android.com.elredor.service.social.NativeSocialGamingServiceListener;
import android.com.elredor.service.social.UserScoreInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeSocialGamingServiceListener.class)
public class ShadowNativeSocialGamingServiceListener {
  private static final String NAME = "NativeSocialGamingServiceListener";

  @Implementation
  protected void nativeOnRequestUserAndFriendsScoresSucceed(long servicePointer, UserScoreInfo[] scores) {
    Engine.record(NAME, "nativeOnRequestUserAndFriendsScoresSucceed", servicePointer, maps(scores, UserScoreInfo::toHashMap));
  }

  @Implementation
  protected void nativeOnRequestUserAndFriendsScoresFailed(long servicePointer, String userID, String leaderboardID, String error) {
    Engine.record(NAME, "nativeOnRequestUserAndFriendsScoresFailed", servicePointer, userID, leaderboardID, error);
  }

  @Implementation
  protected void nativeOnRequestUserScoreSucceed(long servicePointer, UserScoreInfo score) {
    Engine.record(NAME, "nativeOnRequestUserScoreSucceed", servicePointer, score == null ? null : score.toHashMap());
  }

  @Implementation
  protected void nativeOnRequestUserScoreFailed(long servicePointer, String userID, String leaderboardID, String error) {
    Engine.record(NAME, "nativeOnRequestUserScoreFailed", servicePointer, userID, leaderboardID, error);
  }

  @Implementation
  protected void nativeOnSubmitUserScoreSucceed(long servicePointer, String userID, String leaderboardID, double score) {
    Engine.record(NAME, "nativeOnSubmitUserScoreSucceed", servicePointer, userID, leaderboardID, score);
  }

  @Implementation
  protected void nativeOnSubmitUserScoreFailed(long servicePointer, String userID, String leaderboardID, double score, String error) {
    Engine.record(NAME, "nativeOnSubmitUserScoreFailed", servicePointer, userID, leaderboardID, score, error);
  }

  @Implementation
  protected void nativeOnLeaderboardViewSucceed(long servicePointer, String leaderboardID) {
    Engine.record(NAME, "nativeOnLeaderboardViewSucceed", servicePointer, leaderboardID);
  }

  @Implementation
  protected void nativeOnLeaderboardViewFailed(long servicePointer, String leaderboardID, String error) {
    Engine.record(NAME, "nativeOnLeaderboardViewFailed", servicePointer, leaderboardID, error);
  }

  @Implementation
  protected void nativeOnLeaderboardViewClosed(long servicePointer, String leaderboardID) {
    Engine.record(NAME, "nativeOnLeaderboardViewClosed", servicePointer, leaderboardID);
  }

  @Implementation
  protected void nativeOnRequestUserAchievementsSucceed(long servicePointer, String userID, AchievementInfo[] achievements) {
    Engine.record(NAME, "nativeOnRequestUserAchievementsSucceed", servicePointer, userID, maps(achievements, AchievementInfo::toHashMap));
  }

  @Implementation
  protected void nativeOnRequestUserAchievementsFailed(long servicePointer, String userID, String error) {
    Engine.record(NAME, "nativeOnRequestUserAchievementsFailed", servicePointer, userID, error);
  }

  @Implementation
  protected void nativeOnRequestAllAchievementsSucceed(long servicePointer, AchievementInfo[] achievements) {
    Engine.record(NAME, "nativeOnRequestAllAchievementsSucceed", servicePointer, maps(achievements, AchievementInfo::toHashMap));
  }

  @Implementation
  protected void nativeOnRequestAllAchievementsFailed(long servicePointer, String error) {
    Engine.record(NAME, "nativeOnRequestAllAchievementsFailed", servicePointer, error);
  }

  @Implementation
  protected void nativeOnRequestAchievementInfoSucceed(long servicePointer, AchievementInfo achievement) {
    Engine.record(NAME, "nativeOnRequestAchievementInfoSucceed", servicePointer, achievement == null ? null : achievement.toHashMap());
  }

  @Implementation
  protected void nativeOnRequestAchievementInfoFailed(long servicePointer, String achievementID, String error) {
    Engine.record(NAME, "nativeOnRequestAchievementInfoFailed", servicePointer, achievementID, error);
  }

  @Implementation
  protected void nativeOnSubmitUserAchievementSucceed(long servicePointer, String userID, String achievementID) {
    Engine.record(NAME, "nativeOnSubmitUserAchievementSucceed", servicePointer, userID, achievementID);
  }

  @Implementation
  protected void nativeOnSubmitUserAchievementFailed(long servicePointer, String userID, String achievementID, String error) {
    Engine.record(NAME, "nativeOnSubmitUserAchievementFailed", servicePointer, userID, achievementID, error);
  }

  @Implementation
  protected void nativeOnResetUserAchievementsSucceed(long servicePointer, String userID) {
    Engine.record(NAME, "nativeOnResetUserAchievementsSucceed", servicePointer, userID);
  }

  @Implementation
  protected void nativeOnResetUserAchievementsFailed(long servicePointer, String userID, String error) {
    Engine.record(NAME, "nativeOnResetUserAchievementsFailed", servicePointer, userID, error);
  }

  @Implementation
  protected void nativeOnAchievementsViewSucceed(long servicePointer) {
    Engine.record(NAME, "nativeOnAchievementsViewSucceed", servicePointer);
  }

  @Implementation
  protected void nativeOnAchievementsViewFailed(long servicePointer, String error) {
    Engine.record(NAME, "nativeOnAchievementsViewFailed", servicePointer, error);
  }

  @Implementation
  protected void nativeOnAchievementsViewClosed(long servicePointer) {
    Engine.record(NAME, "nativeOnAchievementsViewClosed", servicePointer);
  }
}
