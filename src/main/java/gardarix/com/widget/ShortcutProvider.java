/*
 * Home-screen widget provider that shows the VPN state as a coloured icon and turns a tap into a
 * login, connect or disconnect step. onUpdate draws the icon from VpnPreferences and wires it to a
 * VPN_CONTROL broadcast back to this class, which onReceive handles. Depending on login state,
 * IS_ICS and whether a certificate is installed, a tap opens LoginActivity, drives VpnFroyo
 * directly, or starts VpnServiceForWidget. updateAllWidgets redraws every placed widget on demand.
 */
package gardarix.com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.util.CheckKeystoreUnlock;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import gardarix.com.util.NotificationHelper;

public class ShortcutProvider extends AppWidgetProvider {

	private static final String TAG = ShortcutProvider.class.getSimpleName();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Logger.d(TAG, "onUpdate");
		ComponentName thisWidget = new ComponentName(context, ShortcutProvider.class);
		// Reads every placed instance of this provider rather than only appWidgetIds, so each
		// widget is redrawn even when the system passes a subset.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);
			Intent intent = new Intent(context, ShortcutProvider.class);
			intent.setAction("gardarix.com.VPN_CONTROL");
			intent.putExtra("appWidgetIds", appWidgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent
			// whose extras are replaced on each pass, so every tap sends the same broadcast.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			VpnPreferences vpnPreferences = new VpnPreferences(context);
			// With IS_ICS set, stored state is overwritten from isTunRoute before drawing: a route
			// means connected and not connecting, no route means not connected, with the
			// connecting flag left as stored.
			if (OcsVpnApi.IS_ICS) {
				if (OcsVpnApi.isTunRoute()) {
					vpnPreferences.setConnecting(false);
					vpnPreferences.setConnect(true);
				} else {
					vpnPreferences.setConnect(false);
				}
			}
			// Connecting wins over connected, so both flags true shows yellow, and neither shows
			// red.
			if (vpnPreferences.isConnecting()) {
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_notification_yellow);
			} else if (vpnPreferences.isConnect()) {
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_notification_green);
			} else {
				remoteViews.setImageViewResource(R.id.logoWidget, R.drawable.icon_notification_red);
			}
			remoteViews.setOnClickPendingIntent(R.id.logoWidget, pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "onReceive");
		// Only the widget's own action is handled here; other broadcasts, including the system
		// update broadcast, go to the base class, which dispatches them to onUpdate.
		if (intent.getAction().equalsIgnoreCase("gardarix.com.VPN_CONTROL")) {
			VpnPreferences vpnPreferences = new VpnPreferences(context);

			Logger.d(ShortcutProvider.class.getSimpleName(), "onReceive", "login?: " + vpnPreferences.isLogin()
					+ " ICS: " + OcsVpnApi.IS_ICS + " certInstall: " + vpnPreferences.getCertIsInstall());

			if (vpnPreferences.isLogin()) { // user has login
				// VpnServiceForWidget raises the cant-connect flag after a disconnect and clears
				// it 12 s or 6 s later, depending on the path; an idle tap in that window only
				// shows a wait toast.
				if (!vpnPreferences.isConnect() && !vpnPreferences.isConnecting() && vpnPreferences.getCantConnect()) {
					// show toast
					Toast.makeText(context, context.getString(R.string.please_wait_disconnect), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Without IS_ICS, a certificate connection needs an unlocked keystore; if it
					// is locked, the unlock screen opens and this tap ends there, so the user must
					// tap again.
					if (!OcsVpnApi.IS_ICS && vpnPreferences.getCertIsInstall()) {
						if (!new CheckKeystoreUnlock().isKeyStoreUnlocked()) {
							Util.startUnlockKeystoreActivity(context);
							return;
						}
					}
					// This path toggles inside the receiver through VpnFroyo: when neither
					// connected nor connecting it connects with SCREEN_ON and shows a yellow
					// notification, otherwise it disconnects and shows red, and a failed
					// checkNotExprire gives only the bandwidth toast.
					if (!OcsVpnApi.IS_ICS && !vpnPreferences.getCertIsInstall()) {// not cert
																					// install
						VpnConnectionManager vpnConnectionManager = new VpnFroyo(context);
						if (NotificationHelper.checkNotExprire(context)) {
							if (!vpnPreferences.isConnect() && !vpnPreferences.isConnecting()) {
								// connect vpn
								vpnConnectionManager.connect(context, VpnConnectionManager.ConnectType.SCREEN_ON);
								NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify),
										context.getString(R.string.notification_not_running),
										R.drawable.icon_notification_yellow);
							} else {
								// disconnect vpn
								vpnConnectionManager.disconnectWidget(context);
								NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify),
										context.getString(R.string.notification_not_running),
										R.drawable.icon_notification_red);
							}
						} else {
							Toast.makeText(context, context.getString(R.string.bandwidth_expired), Toast.LENGTH_LONG)
									.show();
						}
					} else { // ICS or certificate installed: let the service toggle the VPN
						Intent i = new Intent(context, VpnServiceForWidget.class);
						context.startService(i);
					}
				}
			} else { // user don't login, show login activity
				Intent i = new Intent(context, LoginActivity.class);
				// A receiver context has no activity task, so NEW_TASK is required; the extra
				// flags clear the task under IS_ICS and otherwise keep login out of history and
				// recents.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (OcsVpnApi.IS_ICS) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				context.startActivity(i);
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	public static void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context, ShortcutProvider.class));
		if (appWidgetIds.length > 0) {
			// onDeleted then onUpdate on fresh instances redraws every placed widget from current
			// preferences without waiting for a system update broadcast.
			new ShortcutProvider().onDeleted(context, appWidgetIds);
			new ShortcutProvider().onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
}
