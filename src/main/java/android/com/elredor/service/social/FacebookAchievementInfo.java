/*
 * Adds a separate url value to an achievement, alongside the image URL the base class stores;
 * FacebookUtils fills it from the Graph achievement JSON.
 */
package android.com.elredor.service.social;

public class FacebookAchievementInfo extends AchievementInfo
{

    private String url = null;

    public FacebookAchievementInfo(String achievementID, String title, String description, String imageURL, double points, String url)
    {
        super(achievementID, title, description, imageURL, points);
        this.url = url;
    }

    public String getURL()
    {
        return this.url;
    }
}
