package app.notifications;

/**
 * Marker interface for notification name types
 */
public interface NotificationName
{
}
