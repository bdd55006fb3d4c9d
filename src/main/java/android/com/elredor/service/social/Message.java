/*
 * Holds the five text parts of a post (message body, media URL, link URL, link text and link
 * caption) and converts them to and from a raw HashMap keyed by those same five names. A map
 * produced by toHashMap and read back by fromHashMap therefore restores every field.
 */
package android.com.elredor.service.social;

import java.util.HashMap;

public class Message
{
	/**
	 * Every field starts as an empty string, so the no-argument constructor yields getters that
	 * return "" rather than null.
	 */
	private String message = "";
	private String mediaURL = "";
	private String linkURL = "";
	private String linkText = "";
	private String linkCaption = "";
	
	public Message()
	{
		// EMPTY
	}
	
	public Message(String message, String mediaURL, String linkURL, String linkText, String linkCaption)
	{
		this.message = message;
		this.mediaURL = mediaURL;
		this.linkURL = linkURL;
		this.linkText = linkText;
		this.linkCaption = linkCaption;
	}

	public String getMessage() 
	{
		return message;
	}

	public String getMediaURL() 
	{
		return mediaURL;
	}

	public String getLinkURL() 
	{
		return linkURL;
	}

	public String getLinkText() 
	{
		return linkText;
	}

	public String getLinkCaption() 
	{
		return linkCaption;
	}
	
	public HashMap toHashMap()
	{
		HashMap hashMap = new HashMap();
		
		hashMap.put("message", message);
		hashMap.put("mediaURL", mediaURL);
		hashMap.put("linkURL", linkURL);
		hashMap.put("linkText", linkText);
		hashMap.put("linkCaption", linkCaption);
		
		return hashMap;
	}
	
	/**
	 * Overwrites all five fields. A missing key sets that field to null, and a value that is not a
	 * String throws ClassCastException.
	 */
	public void fromHashMap(HashMap hashMap)
	{
		this.message = (String)hashMap.get("message");
		this.mediaURL = (String)hashMap.get("mediaURL");
		this.linkURL = (String)hashMap.get("linkURL");
		this.linkText = (String)hashMap.get("linkText");
		this.linkCaption = (String)hashMap.get("linkCaption");
	}
}
