/*
 * Holds one Context in a lazily created shared instance; getContext returns null until some caller
 * has passed a context to setContext.
 */
package th.co.torvenor.thaiid.util;

import android.content.Context;

public class AppContextHolder {
    private static AppContextHolder instance;

    private Context context;

    public static AppContextHolder getInstance() {
        if (instance == null)
            instance = new AppContextHolder();

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
