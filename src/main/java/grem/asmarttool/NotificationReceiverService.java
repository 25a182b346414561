/*
 * Watches posted notifications while MainService is started and waiting for an outgoing call to be
 * answered. A notification whose text contains a call timer reading of 0:00 or 0:01 is taken as
 * the sign that the call was answered, and MainService is told. Removed notifications are ignored.
 */
package grem.asmarttool;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationReceiverService extends NotificationListenerService{
    /**
     * Matching is by substring, so "Ongoing call 0:01" matches, and so does text such as "10:00".
     */
    static private final String cntr = "0:00";
    static private final String cntr1 = "0:01";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // check if service operational
        if (MainService.serviceStarted && MainService.waitOutgoingAnswer) {
            Bundle extras = sbn.getNotification().extras;
            if (extras != null) {
                CharSequence chrs = extras.getCharSequence(Notification.EXTRA_TEXT);
                if (chrs != null) {
                    String txt = chrs.toString();
                    if (txt.contains(cntr) || txt.contains(cntr1)) {
                        // now we know that call answered
                        IntLog.add("[NotificationReceiverService]: " + txt);
                        // Every matching post makes this call unless the flag check above stops
                        // later ones, so an update at 0:00 and another at 0:01 can both reach it.
                        MainService.service.onOutgoingAnswered();
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn){
    }
}
