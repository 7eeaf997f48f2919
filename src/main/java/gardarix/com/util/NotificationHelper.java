/*
 * showNotification builds one ongoing notification under a fixed id, so each call replaces the
 * last, and cancel removes it by that id. On Android 8 and later it first creates a low-importance
 * channel; creating a channel that already exists with the same values does nothing.
 * checkNotExprire combines the expiration date from Preferences with the remaining bandwidth from
 * the current account's BandwidthHelper.
 */
package gardarix.com.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Date;

import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;

import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import gardarix.com.bandwidth.BandwidthHelper;

/**
 * The one status notification of the VPN state (each call replaces it; a tap opens the app), and
 * the expiry check the automatic connects rest on.
 */
public class NotificationHelper {

	private static final String TAG = NotificationHelper.class.getSimpleName();

	/**
	 * showNotification and cancel share this id, which is how both act on the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	private static final String CHANNEL_ID = "vpn_state";

	/** The least remaining bandwidth (bytes) that still counts as not used up. */
	private static final long MIN_REMAIN_BANDWIDTH = 950000;

	public static void showNotification(Context context, String title, String text, int icon) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 shows nothing without a channel.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name_display), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// An ongoing notification can't be swiped away; only cancel removes it.
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
				.setContentIntent(pendingIntent).setOngoing(true);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * True while the stored expiration date lies ahead and at least 950000 bytes are left. A date
	 * that can't be read counts as expired.
	 */
	public static boolean checkNotExprire(Context context) {
		long expirationDate = 0;
		try {
			// A null or unparsable stored date throws here, and the catch leaves expirationDate at
			// 0, which is always in the past.
			expirationDate = Date.parse(new Preferences(context).getExpirationDate());
		} catch (Exception e) {
			Logger.d(TAG, "checkNotExprire", "no expiration date: " + e);
		}
		// A date equal to now still counts as not expired.
		if (expirationDate < System.currentTimeMillis()) {
			return false;
		}
		BandwidthHelper bandwidthHelper = new BandwidthHelper(context,
				new VpnPreferences(context).getAccountNumber());
		// For example, 949,999 bytes left gives false and 950,000 gives true.
		return bandwidthHelper.getRemainBandwidth() >= MIN_REMAIN_BANDWIDTH;
	}
}
