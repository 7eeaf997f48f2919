/*
 * Robolectric tests of the home-screen widget on the ICS path. Its logo must follow the
 * connecting, connected and disconnected states. A tap is sent as a VPN_CONTROL broadcast to
 * ShortcutProvider. Depending on state it opens login, connects, disconnects, holds further taps
 * off for a while, or only warns that bandwidth is used up.
 */
package gardarix.com.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.notificationIcon;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.vpn.DeviceVpn;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import zensato.com.util.Util;
import zensato.com.vpn4.ICSConnectActivity;

import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import gardarix.com.widget.ShortcutProvider;
import gardarix.com.widget.VpnServiceForWidget;

/**
 * The widget's colours and taps (ICS).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends VpnFixture {

	@Before
	public void setUp() {
		loggedIn();
	}

	private int logo(ShadowAppWidgetManager widgets, int widgetId) {
		// Reads the resource id the logo's drawable was created from, so colours are compared by
		// drawable id.
		ImageView logo = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.logoWidget);
		return shadowOf(logo.getDrawable()).getCreatedFromResId();
	}

	/** A tap; when it hands over to VpnServiceForWidget the test starts that service. */
	private void tap() {
		app.sendBroadcast(new Intent(app, ShortcutProvider.class).setAction("gardarix.com.VPN_CONTROL"));
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		// A tap that opens an activity or only shows a toast starts no service. When one is
		// started it must be VpnServiceForWidget, and it is run here because Robolectric only
		// records it.
		if (service != null) {
			assertEquals(VpnServiceForWidget.class.getName(), service.getComponent().getClassName());
			Robolectric.buildService(VpnServiceForWidget.class, service).create().startCommand(0, 1);
			idle();
		}
	}

	@Test
	public void widgetShowsTheState() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(ShortcutProvider.class, R.layout.widget_layout_new);
		vpn.setConnecting(true);
		ShortcutProvider.updateAllWidgets(app);
		assertEquals(R.drawable.icon_notification_yellow, logo(widgets, widgetId));

		// The state broadcasts redraw it.
		DeviceVpn.get(app).setProfile(Util.VPN_NAME, "127.0.0.1", ACCOUNT, ACCOUNT);
		DeviceVpn.get(app).connect(Util.VPN_NAME);
		waitFor(vpn::isConnect);
		assertEquals(R.drawable.icon_notification_green, logo(widgets, widgetId));
		DeviceVpn.get(app).disconnect(Util.VPN_NAME);
		idle();
		assertEquals(R.drawable.icon_notification_red, logo(widgets, widgetId));
	}

	@Test
	public void tapWhileLoggedOutOpensLogin() {
		vpn.setLogin(false);
		tap();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity());
	}

	@Test
	public void tapConnectsThenDisconnectsAndHoldsTapsOff() throws Exception {
		tap();
		assertEquals(ICSConnectActivity.class.getName(), nextStartedActivity());
		assertEquals(R.drawable.icon_notification_yellow, notificationIcon());

		// Marking the VPN connected makes the next tap disconnect, which also sets the
		// cannot-connect flag. The third tap must then show the please-wait toast and start
		// nothing.
		vpn.setConnect(true);
		tap();
		assertFalse(vpn.isConnect());
		assertTrue(vpn.getCantConnect());
		assertEquals(R.drawable.icon_notification_red, notificationIcon());
		tap();
		assertEquals(app.getString(R.string.please_wait_disconnect), ShadowToast.getTextOfLatestToast());
		assertNull(nextStartedActivity());

		// After 6000 ms on the main looper the flag is cleared and taps are accepted again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertFalse(vpn.getCantConnect());
	}

	@Test
	public void tapWithUsedUpBandwidthOnlyShowsExpired() {
		// With zero bytes left, a tap only shows the expired toast and starts no connect screen.
		bandwidth.setRemainBandwidth(0);
		tap();
		assertEquals(app.getString(R.string.bandwidth_expired), ShadowToast.getTextOfLatestToast());
		assertNull(nextStartedActivity());
	}
}
