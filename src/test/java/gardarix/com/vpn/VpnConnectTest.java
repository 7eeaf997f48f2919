package gardarix.com.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.widget.TextView;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import accountserver.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnICSManager;
import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.activity.DialogActivity;
import gardarix.com.bandwidth.BandwidthService;
import gardarix.com.bandwidth.DatabaseManagement;

/**
 * Job 1 of issue 4: connect and disconnect through VpnConnectionManager, the device VPN stand-in
 * and InitConnection; and InitConnection's error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest extends VpnFixture {

	private VpnConnectionManager mManager;

	@Before
	public void setUp() throws Exception {
		loggedIn();
		AccountServer.ensureStarted(app.getPackageManager().getApplicationInfo(app.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("account_server"));
		mManager = new VpnICSManager(app);
	}

	/** The manager opens ICSConnectActivity; the test plays the system's part of starting it. */
	private void connect(String server) {
		mManager.createVpnProfile(server);
		vpn.setIpWithCert(server);
		mManager.connect(app, VpnConnectionManager.ConnectType.MANUAL);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ICSConnectActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(ICSConnectActivity.class, intent).create();
	}

	@Test
	public void connectThenDisconnect() throws Exception {
		// The stand-in resolves the loopback name at once, so CONNECTING is shown on its own.
		sendState(VpnState.CONNECTING, 0);
		assertTrue(vpn.isConnecting());
		assertEquals(R.drawable.icon_notification_yellow, notificationIcon());

		connect("127.0.0.1");

		waitFor(vpn::isConnect);
		assertFalse(vpn.isConnecting());
		assertTrue(vpn.getActiveTime() > 0);
		assertTrue(OcsVpnApi.isTunRoute());
		assertEquals(R.drawable.icon_notification_green, notificationIcon());
		assertEquals(BandwidthService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The traffic-usage request went to the licence server, which refused it.
		final Request request = BaseRequestFactory.getTrafficUsageRequest();
		request.put("license", ACCOUNT);
		final Bundle[] answer = new Bundle[1];
		final RequestManager.RequestListener listener = new RequestManager.RequestListener() {
			public void onRequestFinished(Request r, Bundle data) { answer[0] = data; }
			public void onRequestConnectionError(Request r, int statusCode) { }
			public void onRequestDataError(Request r) { }
			public void onRequestCustomError(Request r, Bundle data) { }
		};
		waitFor(() -> {
			BaseRequestManager.from(app, 1).callListenerWithCachedData(listener, request);
			return answer[0] != null;
		});
		assertFalse(answer[0].getBoolean("type"));
		assertEquals("LICENSE_NOT_FOUND", answer[0].getString("message"));

		bandwidth.setMobileBandwith(5000);
		mManager.disconnect(app);
		idle();
		assertFalse(vpn.isConnect());
		assertEquals(0, vpn.getActiveTime());
		assertFalse(OcsVpnApi.isTunRoute());
		assertEquals(R.drawable.icon_notification_red, notificationIcon());
		assertEquals(BandwidthService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		assertEquals(5000, db.getAll(EMAIL, ACCOUNT).get(0).mobilebw);
		db.close();
	}

	@Test
	public void unresolvableServerShowsError102() throws Exception {
		connect("no-such-server.invalid");
		idle();
		waitFor(() -> !vpn.isConnecting());
		assertFalse(vpn.isConnect());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.mes_error_102),
				((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString());
		assertEquals(app.getString(R.string.title_error),
				((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
	}

	@Test
	public void idleErrorsShowADialogExcept101And103() {
		for (int error : new int[] { 101, 103 }) {
			vpn.setConnecting(true);
			sendState(VpnState.IDLE, error);
			assertFalse(vpn.isConnecting());
			assertNull(nextStartedActivity());
		}
		sendState(VpnState.IDLE, 7);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(app.getString(R.string.mes_error_7), intent.getStringExtra("message"));
		// Without an error IDLE only clears the flags.
		vpn.setConnect(true);
		sendState(VpnState.IDLE, 0);
		assertFalse(vpn.isConnect());
		assertNull(nextStartedActivity());
	}
}
