package ir.norbevik.tamasgoo2.activities;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for code that has no other.
 */
public class AppController extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
