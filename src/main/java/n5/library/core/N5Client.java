package n5.library.core;

import android.os.Message;

import n5.client.N5Connection;
import n5.client.ServiceMessenger;

/**
 * The one connection of this process to the N5 printer service, and the listener that gets every
 * reply after the client has read it.
 */
public class N5Client {

    /**
     * Receives each reply from the service after the client has read it.
     */
    public interface ReplyListener {
        void onReply(Message msg);
    }

    private static final N5Connection connection = new N5Connection();
    /**
     * The default listener ignores replies, so a reply never finds a null listener unless null is
     * set. Volatile makes a newly set listener visible to the thread that delivers replies.
     */
    private static volatile ReplyListener replyListener = new ReplyListener() {
        @Override
        public void onReply(Message msg) {
        }
    };

    public static N5Connection getConnection() {
        return connection;
    }

    public static ServiceMessenger getServiceMessenger() {
        return connection.getServiceMessenger();
    }

    public static ReplyListener getReplyListener() {
        return replyListener;
    }

    public static void setReplyListener(ReplyListener listener) {
        replyListener = listener;
    }
}
