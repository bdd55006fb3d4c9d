/*
 * Holds one achievement's ID, title, description, image URL and point value, and converts it to
 * and from a HashMap under fixed string keys. toHashMap and fromHashMap use the same five keys, so
 * a map produced by one can be read back by the other.
 */
package android.com.elredor.service.social;

import java.util.HashMap;

public class AchievementInfo
{

    private String achievementID = null;
    private String title = null;
    private String description = null;
    private String imageURL = null;
    private double points = -1.0f;

    public AchievementInfo(String achievementID, String title, String description, String imageURL, double points)
    {
        this.achievementID = achievementID;
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
        this.points = points;
    }

    public String getAchievementID()
    {
        return achievementID;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    public double getPoints()
    {
        return points;
    }

    /**
     * Returns a raw HashMap. points is autoboxed to a Double, which is the type fromHashMap casts
     * it back to.
     */
    public HashMap toHashMap()
    {
        HashMap hashmap = new HashMap();

        hashmap.put("achievementID", achievementID);
        hashmap.put("title", title);
        hashmap.put("description", description);
        hashmap.put("imageURL", imageURL);
        hashmap.put("points", points);

        return hashmap;
    }

    /**
     * Overwrites all five fields in place. A key missing from the map sets its string field to
     * null.
     */
    public void fromHashMap(HashMap hashmap)
    {
        this.achievementID = (String) hashmap.get("achievementID");
        this.title = (String) hashmap.get("title");
        this.description = (String) hashmap.get("description");
        this.imageURL = (String) hashmap.get("imageURL");
        this.points = (Double) hashmap.get("points");
    }
}
