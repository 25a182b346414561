/*
 * Promotes the service returned by getContext into the foreground under an ongoing notification,
 * and later drops it back. The notification builder is created on the first start and reused
 * afterwards.
 */
package grem.asmarttool;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class Foreground extends ICBase {

Context mCont;
NotificationCompat.Builder mBilder;
MainService service;

	public void startFrgnd() {
		mCont = getContext();
		service = (MainService) mCont;
		// Later calls skip setup and reuse the existing builder.
		if (mBilder == null) {
		// формируем пустой Intent для оповещения
		Intent emptyIntent = new Intent();
		PendingIntent pi = PendingIntent.getActivity(
				service, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// создаем билдер
		mBilder = new NotificationCompat.Builder(mCont);
		mBilder.setContentTitle("ASmartTool"); 
		mBilder.setContentText("запущен");
		mBilder.setSmallIcon(R.drawable.icon0);
		mBilder.setAutoCancel(false); //если истина, убирает по нажатию
		// An ongoing notification cannot be swiped away while the service stays in the foreground.
		mBilder.setOngoing(true); 
		mBilder.setContentIntent(pi);
		}
        Notification notif = mBilder.getNotification();			// строим оповещение
        // The id is fixed, so repeated starts replace the same notification.
        service.startForeground(1, notif);							// 1 - ID оповещения
	} // startFrgnd

	public void stopFrgnd() {
		mCont = getContext();
		service = (MainService) mCont;
		// Passing true also removes the notification.
		service.stopForeground(true);
	} // stopFrgnd

} // class Foreground
