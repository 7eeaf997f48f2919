/*
 * Robolectric tests of how the connect flow reports errors. One test connects through
 * VpnICSManager to a malformed server address and expects a DialogActivity showing error 102. The
 * other sends IDLE state broadcasts with error codes and expects a dialog for 7, but none for 101,
 * 103 or no error.
 */
package gardarix.com.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import android.content.Intent;
import android.net.vpn.VpnState;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnICSManager;
import zensato.com.vpn4.ICSConnectActivity;

import gardarix.com.R;
import gardarix.com.activity.DialogActivity;

/**
 * InitConnection's error codes (connect and disconnect through the Main switch:
 * screens.MainScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest extends VpnFixture {

	@Before
	public void setUp() {
		loggedIn();
	}

	@Test
	public void unresolvableServerShowsError102() throws Exception {
		// A malformed address literal fails without any lookup.
		VpnConnectionManager manager = new VpnICSManager(app);
		// Both the profile and the certificate address get the malformed literal, so the MANUAL
		// connect has no usable server.
		manager.createVpnProfile("[not-an-address]");
		vpn.setIpWithCert("[not-an-address]");
		manager.connect(app, VpnConnectionManager.ConnectType.MANUAL);
		Intent connect = shadowOf(app).getNextStartedActivity();
		assertEquals(ICSConnectActivity.class.getName(), connect.getComponent().getClassName());
		// Robolectric only records the started connect screen, so it is built here to run the
		// connect. The test then waits for the connecting flag to drop.
		Robolectric.buildActivity(ICSConnectActivity.class, connect).create();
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
			// Connecting is set before each code, so the test shows that IDLE clears it even when
			// no dialog follows.
			vpn.setConnecting(true);
			sendState(VpnState.IDLE, error);
			assertFalse(vpn.isConnecting());
			assertNull(nextStartedActivity());
		}
		sendState(VpnState.IDLE, 7);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		// The dialog's text travels in the started intent's message extra, which is checked
		// without building the DialogActivity.
		assertEquals(app.getString(R.string.mes_error_7), intent.getStringExtra("message"));
		// Without an error IDLE only clears the flags.
		vpn.setConnect(true);
		sendState(VpnState.IDLE, 0);
		assertFalse(vpn.isConnect());
		assertNull(nextStartedActivity());
	}
}
