/*
 * Carries a notification name and a map of extra data; NotificationCenter delivers it only to
 * observers registered for that type.
 */
package app.notifications;

import java.util.Map;

public class Notification2
{
    private NotificationName type = null;
    private Map<String, Object> userInfo = null;

    public Notification2(NotificationName type, Map<String, Object> userInfo)
    {
        this.type = type;
        this.userInfo = userInfo;
    }

    public final NotificationName getType()
    {
        return type;
    }

    public final Map<String, Object> getUserInfo()
    {
        return userInfo;
    }
}
