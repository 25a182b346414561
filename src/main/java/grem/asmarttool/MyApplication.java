package grem.asmarttool;

import android.app.Application;

/**
 * Installs MyUncaughtExceptionHandler as the default handler for uncaught exceptions on all
 * threads when the application is created.
 */
public class MyApplication extends Application{
    static MyUncaughtExceptionHandler myUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        myUncaughtExceptionHandler = new MyUncaughtExceptionHandler(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(myUncaughtExceptionHandler);
        super.onCreate();

    }
}
