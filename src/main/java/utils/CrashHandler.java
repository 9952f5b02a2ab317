/*
 * As an uncaught exception handler, it cancels the notification with a fixed ID and then hands the
 * exception to the handler that was the default when this instance was created.
 */
package utils;

import android.app.NotificationManager;
import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final int NOTIFICATION_ID = 12345;
    /**
     * Read in the field initializer, so it holds whatever default handler existed before this
     * instance is installed.
     */
    private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    private NotificationManager notificationManager;

    public CrashHandler(Context context){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Cancelar la notificación
        if (notificationManager != null) {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Cleared so that a second call skips the cancel step and goes straight to the previous
        // handler.
        notificationManager = null;

        defaultUEH.uncaughtException(t, e);
    }

}
