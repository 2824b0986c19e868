/*
 * Posts notifications with optional sound and vibration. On Android 8.0 and later these are fixed
 * per channel, so createNotificationChannels registers four channels, one per combination, and
 * showNotification picks the matching channel id, which needs the channels created first. Below
 * 8.0 the choices go on each notification through NotificationCompat. Both paths use the app's raw
 * notify sound, the app icon, and a tap intent that also dismisses the notification.
 */
package com.yw.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.yw.weilishi.R;

public class NotificationHelper {

	/**
	 * hasSound / noSound : 有声音 / 无声音 hasVibration / noVibration : 有震动 / 无震动
	 */
	public static void createNotificationChannels(Context context) {
		// Channels exist only from API 26 (Android 8.0), so older devices skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;//低于8不用创建
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Points at the bundled raw resource by package name and resource id.
		Uri soundUri = Uri.parse("android.resource://" + context.getPackageName()
				+ "/" + R.raw.notify);
		// 有声音，有震动
		NotificationChannel notificationChannel = new NotificationChannel("ANZN-hasSound-hasVibration",
                "Demo-hasSound-hasVibration", NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
		notificationChannel.enableVibration(true);
		// The pattern waits 100 ms, vibrates for 200 ms, then waits 300 ms.
		notificationChannel.setVibrationPattern(new long[] { 100, 200, 300 });
		// Creating a channel whose id already exists only updates its name and description, so
		// sound and vibration changes here reach only channels not yet created on the device.
		notificationManager.createNotificationChannel(notificationChannel);
		// 无声音，无震动
		notificationChannel = new NotificationChannel("ANZN-noSound-noVibration",
                "Demo-noSound-noVibration", NotificationManager.IMPORTANCE_HIGH);
		// A null sound makes this channel silent.
		notificationChannel.setSound(null, null);
		notificationChannel.enableVibration(false);
		notificationManager.createNotificationChannel(notificationChannel);
		// 有声音，无震动
		notificationChannel = new NotificationChannel("ANZN-hasSound-noVibration",
				"Demo-hasSound-noVibration",
				NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setSound(soundUri,
				Notification.AUDIO_ATTRIBUTES_DEFAULT);
		notificationChannel.enableVibration(false);
		notificationManager.createNotificationChannel(notificationChannel);
		// 无声音，有震动
		notificationChannel = new NotificationChannel("ANZN-noSound-hasVibration",
				"Demo-noSound-hasVibration",
				NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setSound(null, null);
		notificationChannel.enableVibration(true);
		notificationChannel.setVibrationPattern(new long[] { 100, 200, 300 });
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * 显示消息提醒
	 *
	 * @param context
	 *            上下文
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param intent
	 *            跳转
	 * @param id
	 *            标识
	 * @param isVibrator
	 *            是否震动
	 * @param isSound
	 *            是否声音
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, String title,
			String content, Intent intent, int id, boolean isVibrator,
			boolean isSound) {
		// With request code 0 and FLAG_UPDATE_CURRENT, an intent matching an earlier one apart
		// from its extras replaces those extras, so older notifications open with the newest
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon);
		Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	String channelId;
			// Maps the two flags to one of the four ids: vibration without sound selects
			// "ANZN-noSound-hasVibration".
			if (isVibrator && isSound) { //有声音,有震动
				channelId = "ANZN-hasSound-hasVibration";
			} else if (!isVibrator && !isSound) { //无声音,无震动
				channelId = "ANZN-noSound-noVibration";
			} else if (!isVibrator && isSound) { //有声音,无震动
				channelId = "ANZN-hasSound-noVibration";
			} else { //if (isVibrator && !isSound) 无声音,有震动
				channelId = "ANZN-noSound-hasVibration";
			}
			Notification.Builder builder = new Notification.Builder(context)
					.setChannelId(channelId)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(R.drawable.icon)
					.setLargeIcon(largeIcon)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			notification = builder.build();
            // These fields are set on the built object as well, but on these versions the chosen
            // channel decides sound and vibration.
            if (isVibrator)
            	notification.defaults = Notification.DEFAULT_VIBRATE;
			if (isSound) {
				Uri soundUri = Uri.parse("android.resource://" + context.getPackageName()
						+ "/" + R.raw.notify);
				notification.sound = soundUri;
			}
        } else {
			/** 创建通知 */
			NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(title).setContentText(content)
					.setSmallIcon(R.drawable.icon).setContentIntent(pendingIntent).setLargeIcon(largeIcon)
					.setAutoCancel(true);
			/** 是否设置震动 */
			if (isVibrator)
				notificationCompatBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			/** 是否设置声音 */
			if (isSound) {
				Uri soundUri = Uri.parse("android.resource://"
						+ context.getPackageName() + "/" + R.raw.notify);
				// Setting the sound on the compat builder is what gives devices below 8.0 the
				// custom sound.
				notificationCompatBuilder.setSound(soundUri);
			}
			notification = notificationCompatBuilder.build();
        }
		// Posting with an id that is already shown replaces that notification.
		notificationManager.notify(id, notification);
	}
}
