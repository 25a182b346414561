/*
 * Acts as an uncaught-exception handler. It first lets optional hooks see the crash, then stores
 * the stack trace in shared preferences, and finally passes the exception to the handler that was
 * the default when it was constructed, or kills the process when there was none.
 */
package grem.asmarttool;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler oldHandler;
    Method onAppExceptionMethod;
    Method onExceptionMethod;
    Context onExceptionMethodCtx;

    Context mCont;
    SharedPreferences shPrefs;
    SharedPreferences.Editor shPrefsEditor;

    public MyUncaughtExceptionHandler(Context context) {
        super();

        mCont = context;
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        String packName = mCont.getPackageName();
        try {
            // Looks for a class MyUncaughtExceptionHandler1 in the app's package that has
            // onUncaughtException(Context, Throwable). If the class or method is absent, the hook
            // stays null and is skipped.
            Class<?> appClass = Class.forName(packName + "." + "MyUncaughtExceptionHandler1");
            onAppExceptionMethod = appClass.getMethod("onUncaughtException", new Class[]{Context.class, Throwable.class});
        } catch (Exception e) {
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exeptionObj) {
        if (onAppExceptionMethod != null) {
            try {
                // A null target means the hook is called as a static method. Its failures are
                // swallowed so the trace is still saved and the chain still runs.
                onAppExceptionMethod.invoke(null, new Object[]{mCont, exeptionObj});
            } catch (Exception e) {
            }
        }
        if (onExceptionMethod != null) {
            try {
                // An instance hook, called on onExceptionMethodCtx with only the throwable.
                onExceptionMethod.invoke(onExceptionMethodCtx, new Object[]{exeptionObj});
            } catch (Exception e) {
            }
        }
        try {
            // Save the stack trace of the last exception
            shPrefs = mCont.getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS);
            shPrefsEditor = shPrefs.edit();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exeptionObj.printStackTrace(pw);
            shPrefsEditor.putString("lastExeption", sw.toString());

            shPrefsEditor.commit();
        } catch (Exception e) {
        }
        // Chaining keeps the platform's normal crash handling. Without a previous handler, the
        // process kills itself, and System.exit(10) follows as a second stop.
        if (oldHandler != null) {
            oldHandler.uncaughtException(thread, exeptionObj);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
