/*
 * A lazily created singleton that holds the application context for later lookup.
 */
package app.ui;

import android.content.Context;

public class AppContextHolder {

    static AppContextHolder instance = null;
    private Context context = null;


    private AppContextHolder(){}

    public static AppContextHolder getInstance() {
        if(instance == null) instance = new AppContextHolder();
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Storing the application context rather than the one passed avoids keeping an activity
        // alive; a null argument throws.
        this.context = context.getApplicationContext();
    }
}
