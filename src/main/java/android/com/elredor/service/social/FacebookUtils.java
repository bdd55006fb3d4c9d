/*
 * Converts between Facebook SDK and Graph API data and the service's own types. It turns JSON
 * objects into UserInfo, UserScoreInfo and FacebookAchievementInfo, a Message into a request
 * Bundle, and image size enums into size strings. It also turns HashMap, Bundle and error values
 * into JSON strings or Bundles. All methods are static and keep no state. Each JSON-building
 * method assembles text by concatenation, then passes it through verifyJSONString, which re-parses
 * it with JSONObject and returns the normalized text, or null if parsing fails.
 */
package android.com.elredor.service.social;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.model.GraphUser;
import com.elredor.core.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils
{

    public static UserInfo fromFacebookUserInfoJSONToUserInfo(JSONObject jsonObject) throws JSONException
    {

        // id is required: getString throws JSONException when it is missing, and that exception
        // leaves the method.
        String userID = jsonObject.getString("id");

        String userName = "";
        // username is optional. If the key is missing, the JSONException is swallowed and the name
        // stays the empty string.
        try
        {
            userName = jsonObject.getString("username");
        } catch (JSONException ex)
        {
        }

        return new UserInfo(userID, userName);
    }

    public static UserScoreInfo fromFacebookUserScoreInfoJSONToUserScoreInfo(JSONObject jsonObject, String leaderboardID) throws JSONException
    {
        JSONObject userInfoJSONObject = jsonObject.getJSONObject("user");
        // Reads the user id and name from the nested user object and the score from the outer
        // object. The image URL is built from the id with the small picture type, so user id 42
        // gives a path ending in /42/picture?type=small. The leaderboard ID is not in the JSON and
        // comes from the caller.
        return new UserScoreInfo(userInfoJSONObject.getString("id"),
                jsonObject.getDouble("score"), userInfoJSONObject.getString("name"),
                "http://graph.facebook.com/" + userInfoJSONObject.getString("id") + "/picture?type=small", leaderboardID);
    }

    public static FacebookAchievementInfo fromFacebookAchievementInfoJSONToFacebookAchievementInfo(JSONObject jsonObject) throws JSONException
    {
        // Points come from the nested data object, and only the first entry of the image array is
        // used. An empty image array makes getJSONObject(0) throw JSONException.
        JSONObject dataJSONObject = jsonObject.getJSONObject("data");
        JSONArray imageJSONArray = jsonObject.getJSONArray("image");
        return new FacebookAchievementInfo(jsonObject.getString("id"), jsonObject.getString("title"), jsonObject.getString("description"),
                imageJSONArray.getJSONObject(0).getString("url"), dataJSONObject.getDouble("points"), jsonObject.getString("url"));
    }

    public static Bundle fromMessageToFacebookBundle(Message message)
    {

        // Maps Message fields onto Bundle keys: media URL to source, link URL to link, link text
        // to name, link caption to caption, and the message body to description.
        Bundle params = new Bundle();
        params.putString("source", message.getMediaURL());
        params.putString("link", message.getLinkURL());
        params.putString("name", message.getLinkText());
        params.putString("caption", message.getLinkCaption());
        params.putString("description", message.getMessage());

        return params;
    }

    public static String fromImageSizeTypeToFacebookImageSizeString(SocialService.ImageSizeType imageSize)
    {
        String facebookImageSizeString = null;
        // Each of the four sizes maps to one string; a value matching none of these cases returns
        // null.
        switch (imageSize)
        {
            case IMAGE_SIZE_THUMB:
                facebookImageSizeString = "square";
                break;
            case IMAGE_SIZE_SMALL:
                facebookImageSizeString = "small";
                break;
            case IMAGE_SIZE_MEDIUM:
                facebookImageSizeString = "normal";
                break;
            case IMAGE_SIZE_LARGE:
                facebookImageSizeString = "large";
                break;
        }
        return facebookImageSizeString;
    }

    public static String makeJSONError(int errorCode, String message)
    {
        // Keys are written without quotes, and the re-parse in verifyJSONString normalizes them,
        // while quote escapes the message. Code 5 with message x parses to an error object with
        // code 5 and message "x".
        String ret = "{ error : { code : " + errorCode + ", message: " + JSONObject.quote(String.valueOf(message)) + "} }";
        return verifyJSONString(ret);
    }

    public static UserInfo fromGraphUserToUserInfo(com.facebook.model.GraphUser user)
    {
        return new UserInfo(user.getId(), user.getUsername());
    }

    public static UserInfo[] fromGraphUserListToUserInfoArray(List<GraphUser> users)
    {
        // Keeps the list order; an empty list gives an empty array.
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (GraphUser user : users)
        {
            userInfos.add(fromGraphUserToUserInfo(user));
        }
        return userInfos.toArray(new UserInfo[userInfos.size()]);
    }

    public static String fromExceptionToJSON(Exception exception)
    {
        // Uses code -1 and the exception's localized message. String.valueOf turns a null message
        // into the text null before quoting.
        return verifyJSONString("{ error : { code : -1, message: " + JSONObject.quote(String.valueOf(exception.getLocalizedMessage())) + "} }");
    }

    /**
     * Returns null instead of throwing when the text does not parse; the stack trace is printed
     * and the caller receives null.
     */
    public static String verifyJSONString(String jsonString)
    {
        String result = null;
        //Run through the json object to check if it is good:
        try
        {
            result = new JSONObject(jsonString).toString();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    public static Bundle fromHashmapToBundle(HashMap<String, Object> hashmap)
    {
        Bundle result = new Bundle();
        // Converts each entry by its runtime class, checked in this order: arrays first, then
        // String and the boxed primitives by exact class, then any other Serializable. A value
        // matching none of these is logged and left out of the Bundle.
        for (String key : hashmap.keySet())
        {
            Object value = hashmap.get(key);
            Class clazz = value.getClass();

            if (clazz.isArray())
            {
                // Array elements are joined with commas through toString, so ["a", "b"] becomes
                // the string a,b and the array type is lost.
                Object[] arrayValue = (Object[]) value;
                StringBuilder arrayStringValue = new StringBuilder();
                for (int i = 0; i < arrayValue.length; ++i)
                {
                    arrayStringValue.append(arrayValue[i].toString());
                    if (i < arrayValue.length - 1)
                    {
                        arrayStringValue.append(",");
                    }
                }
                result.putString(key, arrayStringValue.toString());
                continue;
            } else if (clazz == String.class)
            {
                result.putString(key, (String) value);
                continue;
            } else if (clazz == Double.class)
            {
                result.putDouble(key, (Double) value);
                continue;
            } else if (clazz == Float.class)
            {
                result.putFloat(key, (Float) value);
                continue;
            } else if (clazz == Integer.class)
            {
                result.putInt(key, (Integer) value);
                continue;
            } else if (clazz == Byte.class)
            {
                result.putByte(key, (Byte) value);
                continue;
            } else if (clazz == Boolean.class)
            {
                result.putBoolean(key, (Boolean) value);
                continue;
            } else if (clazz == Long.class)
            {
                result.putLong(key, (Long) value);
                continue;
            } else if (clazz == Short.class)
            {
                result.putShort(key, (Short) value);
                continue;
            } else if (value instanceof Serializable)
            {
                result.putSerializable(key, (Serializable) value);
                continue;
            }

            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Could not parse facebook parameter of type" + value.getClass().getName());

        }
        return result;
    }

    /**
     * Copies every Bundle entry into the map unchanged, with no type conversion.
     */
    public static HashMap<String, Object> bundleToHashmap(Bundle bundle)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            result.put(key, value);
        }
        return result;
    }

    public static String fromBundleToJSON(Bundle bundle)
    {
        String json = "{";
        int size = bundle.size();
        int i = 0;
        // i counts entries so the separator is left off after the last one: with two keys, the
        // first gets a trailing comma and the second does not. Every value is turned into a quoted
        // string, so numbers and booleans arrive as JSON strings.
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            json += JSONObject.quote(key) + " : " + JSONObject.quote(value.toString()) + (i < size - 1 ? ", " : "");
            ++i;
        }
        json += "}";

        //Run through the json object to check if it is good:
        return verifyJSONString(json);
    }

    public static String fromFacebookRequestErrorToJSON(FacebookRequestError error)
    {
        // Records only the request error's code and subcode, with no message text.
        String errorJSON = "{ error : { code : " + error.getErrorCode() + ", subcode : " + error.getSubErrorCode() + "} }";
        return verifyJSONString(errorJSON);
    }
}
