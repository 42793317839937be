/*
 * Dispatches notifications to observers registered by notification name, keeping one Observable
 * per name that is created on first registration. Posting finds the Observable for the
 * notification's type and calls its observers synchronously, passing the notification as argument.
 * Every public method synchronizes on the center, so registration and posting do not interleave.
 */
package app.notifications;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NotificationCenter {


    private static NotificationCenter instance = null;

    /**
     * Lazily creates the shared center on first call; synchronized so concurrent first calls
     * create only one.
     */
    public synchronized static NotificationCenter getInstance() {
        if (null == instance) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    /**
     * Observables per notification name
     */
    Map<NotificationName, ObservableNotifier> observers = null;

    public NotificationCenter() {
        observers = new HashMap<NotificationName, ObservableNotifier>();
    }

    public synchronized void removeObserver(final NotificationName name, Observer observer) {
        ObservableNotifier o = observers.get(name);
        if (null != o) {
            o.deleteObserver(observer);
        }
    }


    /**
     *
     * @param notificationType what type of notification
     * @param observer the observer to register
     */
    public synchronized void addObserver(final NotificationName notificationType, Observer observer) {
        ObservableNotifier o = observers.get(notificationType);
        if (null == o) {
            o = new ObservableNotifier();
            observers.put(notificationType, o);
        }
        o.addObserver(observer);
    }

    public synchronized void postNotification(Notification2 n) {
        ObservableNotifier o = observers.get(n.getType());
        if (null != o) {
            // Observable only notifies when its changed flag is set, so it is marked before each
            // post.
            o.markChanged();
            o.notifyObservers(n);
        }
    }


    /**
     * Subclass to make "changed" accessible
     */
    private static class ObservableNotifier extends Observable {
        public void markChanged()
        {
            setChanged();
        }
    }
}
