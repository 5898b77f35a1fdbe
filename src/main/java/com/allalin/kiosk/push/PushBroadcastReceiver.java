/*
 * Turns an incoming broadcast that carries an "alert" string into a system notification that opens
 * KioskActivity. onReceive reads the text and passes it to showNotification, then reports
 * RESULT_OK whether or not a notification was posted.
 */
package com.allalin.kiosk.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

public class PushBroadcastReceiver extends BroadcastReceiver {
	final static String TAG = "com.allalin.kiosk.push.PushBroadcastReceiver";
	Context ctx;
	NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TMLog.i(this.getClass(), "onReceive message ");
		
		String message = intent.getExtras().getString("alert");
		if (message != null) {
			showNotification(context, message);
		}
		
		// Report success to the broadcast sender.
		setResultCode(Activity.RESULT_OK);
	}
	
	private void showNotification(Context c, String message) {
		Intent notificationIntent = new Intent(c, KioskActivity.class);
		// These flags clear any existing task, so a tap starts KioskActivity fresh, without
		// animation.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
		
		mBuilder = new NotificationCompat.Builder(c);
		mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// An empty message leaves the notification without a title.
		if(message != null && !message.equals("")) {
			mBuilder.setContentTitle(message);
		}

		// The pattern is: wait 500 ms, vibrate 200 ms, pause 200 ms, then vibrate 500 ms.
		mBuilder.setVibrate(new long[] {500, 200, 200, 500});
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.app_icon);
		mBuilder.setSubText("");

		// The fixed id 0 makes each new notification replace the one before.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
