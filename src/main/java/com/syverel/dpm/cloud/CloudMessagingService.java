package com.syverel.dpm.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syverel.dpm.NotificationReceiver;
import com.syverel.dpm.R;

/**
 * Receives the cloud's push notifications. The page the push names ("url") is kept in
 * PREF_PUSH_URL, which the other menu shows as its badge, and a notification in the app's channel
 * (named by the package) opens it through NotificationReceiver.
 */
public class CloudMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String url = message.getData().get("url");
		if (FenvaDorUtil.isNullOrNone(url)) {
			return;
		}
		FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_PUSH_URL", url);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			// No badge: a channel's badge setting can't be changed once the channel exists.
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.putExtra("EXTRA_DATA", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		RemoteMessage.Notification content = message.getNotification();
		Notification notification = new NotificationCompat.Builder(this, getPackageName())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(content != null && content.getTitle() != null ? content.getTitle() : getString(R.string.app_name))
				.setContentText(content != null && content.getBody() != null ? content.getBody() : url)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(0, notification);
	}
}
