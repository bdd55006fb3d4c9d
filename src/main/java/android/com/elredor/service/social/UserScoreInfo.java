/*
 * Holds one user's score on a leaderboard along with a display name and image URL, and converts it
 * to and from a raw HashMap.
 */
package android.com.elredor.service.social;

import java.util.HashMap;

public class UserScoreInfo
{	
	private String userID = "";
	private double score = 0;
	private String userName = "";
	private String imageURL = "";
	private String leaderboardID = "";
	
	public UserScoreInfo( String userID, double score, String userName,	String imageURL, String leaderboardID )
	{
		this.userID = userID;
		this.score = score;
		this.userName = userName;
		this.imageURL = imageURL;
		this.leaderboardID = leaderboardID;
	}
	
	public String getUserID()
	{
		return userID;
	}
	
	public double getScore() 
	{
		return score;
	}
	
	public String getUserName() 
	{
		return userName;
	}
	
	public String getImageURL() 
	{
		return imageURL;
	}
	
	public String getLeaderboardID() 
	{
		return leaderboardID;
	}
	
	public HashMap toHashMap()
	{
		HashMap hashMap = new HashMap();
		
		hashMap.put( "userID", userID );
		// The double is autoboxed, so the map holds a Double under the score key.
		hashMap.put( "score", score );
		hashMap.put( "userName", userName );
		hashMap.put( "imageURL", imageURL );
		
		return hashMap;
	}
	
	/**
	 * Reads the keys that toHashMap writes; leaderboardID is not among them, so it keeps its
	 * current value.
	 */
	public void fromHashMap( HashMap hashMap )
	{
		userID = (String) hashMap.get("userID");
		// Because of unboxing, a missing score throws NullPointerException, and an Integer or
		// other non-Double number throws ClassCastException.
		score = (Double) hashMap.get("score");
		userName = (String) hashMap.get("userName");
		imageURL = (String) hashMap.get("imageURL");
	}

};
