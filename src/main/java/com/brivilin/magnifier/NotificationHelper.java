package com.brivilin.magnifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

/**
 * Builds the app's notification channel and notifications; the channel must exist before a
 * notification on API 26+ can use its id.
 */
class NotificationHelper {

	/**
	 * Notification channel을 생성
	 * @param context		Application context
	 * @param channelId		채널 id
	 * @param channelName	채널 name
	 * @param importance	중요도 {@link android.app.NotificationManager#IMPORTANCE_DEFAULT} ..
	 * @param description	채널 설명 
	 */
	static void createChannel(@NonNull Context context, @NonNull String channelId, @NonNull String channelName, int importance, @NonNull String description){
		// Channels exist only from API 26; below that nothing is created and each notification
		// carries its own settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The group is created before setGroup names it. Calling this again with an existing
			// channel id does not reset importance the user has changed.
			notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("서비스","서비스"));
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setDescription(description);
			notificationChannel.setGroup("서비스");
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.setShowBadge(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(notificationChannel);
			log("createChannel()::ok.");
		}
	}

	/**
	 * Notification 생성 및 반환.
	 * @param context
	 * @param title
	 * @param content
	 * @param channelID  api26 이상인 경우 Notification.Builder에 필요한 값으로 미리 생성된 Notification채널명.
	 * @param intent     api26 미만인 경우 알림 선택 시 실행될 intent
	 */
	static Notification createNotification(@NonNull Context context, @NonNull String title, @NonNull String content, @NonNull String channelID, PendingIntent intent){
		Notification notification = null;
		// On API 26+ the channel named by channelID must already exist. The intent argument is not
		// used on this branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Notification.Builder mBuilder = new Notification.Builder(context, channelID)
					.setCategory(Notification.CATEGORY_TRANSPORT)
					.setShowWhen(false)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(R.drawable.icw_action_mic)
					.setWhen(0)
					.setAutoCancel(true)
					.setColor(0xFF4D90FE);
			notification = mBuilder.build();
		} else {
			// Below API 26 the notification is built through NotificationCompat, and the intent is
			// passed here.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setContentText(content)
					.setWhen(0)
					.setColor(Color.WHITE)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.icw_action_mic)
					.setContentIntent(intent);
			notification = mBuilder.build();
		}

		log("createNotification()::ok.");
		return notification;
	}



	private static void log(String s){
		Log.d("NotificationManager::", s);
	}

}
