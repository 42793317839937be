package app.callbacks;

/**
 * Listener for the selection of items
 */
public interface SelectionListener {

    /**
     * Called when the Selection process begins
     */
    void onStart(Selection selection);

    /**
     * Called when Selection ends
     */
    void onEnd(Selection selection);

    /**
     * Should Selection continue?
     */
    boolean shouldContinue(Selection selection);
}
