/*
 * Holds a user's ID and name and converts them to and from a raw HashMap under the keys userID and
 * userName.
 */
package android.com.elredor.service.social;

import java.util.HashMap;

public class UserInfo
{
	private String userID;
	private String userName;
	
	public UserInfo( String userID, String userName )
	{
		this.userID = userID;
		this.userName = userName;
	}
	
	public String getUserID()
	{
		return userID;
	}
	
	public String getUserName() 
	{
		return userName;
	}
	
	public HashMap toHashMap()
	{
		HashMap hashMap = new HashMap();
		
		hashMap.put( "userID", userID );
		hashMap.put( "userName", userName );
		
		return hashMap;
	}
	
	/**
	 * Overwrites both fields: a missing key sets the field to null, and a non-String value throws
	 * ClassCastException.
	 */
	public void fromHashMap( HashMap hashMap )
	{
		userID = ( String )hashMap.get( "userID" );
		userName = ( String )hashMap.get( "userName" );
	}

};
