/*
 * Runs requests straight through BaseRequestManager and reads which listener callback fired. The
 * server is either the account server or a local HttpServer built here at the manifest address
 * with an answer per operation. The tests check how an unreachable server, a non-JSON body, an
 * HTTP error and a refused login come out. They also call LoginActivity's private
 * checkAccountStatus by reflection on several stored states and check Utils.getMessage. setUp
 * stops the account server so each test chooses which server, if any, listens at that address, and
 * tearDown stops the local one.
 */
package gardarix.com.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.sun.net.httpserver.HttpServer;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.dialogMessage;
import static gardarix.com.requests.RequestsTestSupport.text;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import accountserver.AccountServer;
import gardarix.com.R;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.activity.LoginActivity;
import gardarix.com.activity.MainActivity;
import gardarix.com.util.Preferences;
import gardarix.com.util.Utils;

import zensato.com.util.VpnPreferences;

/**
 * The rules the requests rest on. A test's own server stands in at the manifest address where an
 * unreadable or failed answer is needed; it grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

	/** Answer per operation ("" = HTTP 503); the operations asked, with their form values. */
	private final Map<String, String> mAnswers = new HashMap<String, String>();
	/**
	 * Every request the local server received, as the path without its slash, then "?" and the
	 * form body. Server threads add to it, hence the lock.
	 */
	private final List<String> mAsked = new ArrayList<String>();
	/**
	 * Null until serve() runs, and tearDown stops it only then.
	 */
	private HttpServer mServer;
	/**
	 * Written by the listener and polled by run(); set back to null before each request.
	 */
	private String mOutcome;

	@Before
	public void setUp() throws Exception {
		RequestsTestSupport.resetApp();
		AccountServer.stop();
	}

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	private void serve() throws Exception {
		URI url = URI.create(RequestsTestSupport.serverUrl());
		// Binds to the host and port of the manifest address, so the app's requests reach this
		// server; setUp has already stopped the account server.
		mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		mServer.createContext("/", exchange -> {
			// The operation is the path without its leading slash; for example, /login gives
			// login.
			String operation = exchange.getRequestURI().getPath().substring(1);
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (mAsked) {
				mAsked.add(operation + "?" + form);
			}
			// An operation with no listed answer gets a JSON refusal.
			String answer = mAnswers.getOrDefault(operation, "{\"type\":false}");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// An empty answer gives 503 with no body, because a length of -1 tells HttpServer that
			// nothing follows. Any other answer goes out as 200 with its exact byte length.
			exchange.sendResponseHeaders(answer.isEmpty() ? 503 : 200, bytes.length > 0 ? bytes.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		mServer.start();
	}

	/** Runs one request through the manager; the outcome as text. */
	private String run(Request request) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		mOutcome = null;
		// The manager calls back one of four methods, and each writes mOutcome as text, so a test
		// compares a string such as "finished false INVALID_LOGIN".
		BaseRequestManager.from(context, 1).execute(request, new RequestManager.RequestListener() {
			public void onRequestFinished(Request r, Bundle data) {
				mOutcome = "finished " + data.getBoolean("type") + " " + data.getString("message");
			}

			public void onRequestConnectionError(Request r, int statusCode) {
				mOutcome = "connection " + statusCode;
			}

			public void onRequestDataError(Request r) {
				mOutcome = "data";
			}

			public void onRequestCustomError(Request r, Bundle data) {
				mOutcome = "custom";
			}
		});
		// waitFor idles the main looper between polls, which lets the callback run.
		waitFor(() -> mOutcome != null);
		return mOutcome;
	}

	@Test
	public void operationAnswers() throws Exception {
		// No server listens yet, so the login ends as a connection error with status -1.
		assertEquals("connection -1", run(BaseRequestFactory.getLoginRequest()));
		serve();
		mAnswers.put("statistic", "<html>not json</html>");
		mAnswers.put("traffic_usage", "");
		mAnswers.put("login", "{\"type\":false,\"message\":\"INVALID_LOGIN\"}");
		// The HTML body cannot be parsed, which gives a data error. The empty traffic_usage answer
		// gives 503, reported as a connection error with that status. The JSON refusal is a
		// finished request whose type and message the listener reads.
		assertEquals("data", run(BaseRequestFactory.getStatisticRequest()));
		assertEquals("connection 503", run(BaseRequestFactory.getTrafficUsageRequest()));
		assertEquals("finished false INVALID_LOGIN", run(BaseRequestFactory.getLoginRequest()));
	}

	/**
	 * Behind the licence: the account's stored state is given, and the check that ends the login
	 * chain runs on it in its order: expired, low bandwidth, inactive, else the main screen.
	 */
	@Test
	public void accountStatusOrder() throws Exception {
		// Each case fails exactly one check. The first has expired but is active with plenty of
		// bandwidth, so expiry is checked first. The second has only 1000 left while active, so
		// bandwidth comes before status. The third is suspended with a good date and bandwidth.
		// The last passes every check.
		String[][] cases = {
				// expiration, remaining bandwidth, status -> expected dialog (null: main screen)
				{ "Jan 1, 2000", "5000000", "Active", text(R.string.notif_paid_not_active) },
				{ "Jan 1, 2099", "1000", "Active", text(R.string.notif_paid_active_bw_reach) },
				{ "Jan 1, 2099", "5000000", "Suspended", text(R.string.notif_paid_account_not_active) },
				{ "Jan 1, 2099", "5000000", "Active", null } };
		Context context = RuntimeEnvironment.getApplication();
		// Started once; inside the loop, only the app state and the dialogs are reset between
		// cases.
		RequestsTestSupport.startServer();
		for (String[] c : cases) {
			RequestsTestSupport.resetApp();
			// Clears the dialog record, so a case that shows no dialog cannot read the previous
			// case's dialog.
			ShadowDialog.reset();
			new VpnPreferences(context).setAccountNumber("4711");
			new BandwidthHelper(context, "4711").setRemainBandwidth(Long.parseLong(c[1]));
			Preferences preferences = new Preferences(context);
			preferences.setExpirationDate(c[0]);
			preferences.setAccountStatus(c[2]);
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// checkAccountStatus is private, so reflection calls it directly on the stored state
			// without running the login chain.
			Method check = LoginActivity.class.getDeclaredMethod("checkAccountStatus");
			check.setAccessible(true);
			check.invoke(activity);
			assertEquals(c[3], dialogMessage());
			// Only when no dialog shows does the check go on to MainActivity.
			if (c[3] == null) {
				Intent next = shadowOf(activity).getNextStartedActivity();
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			}
		}
	}

	@Test
	public void messageCodes() {
		Context context = RuntimeEnvironment.getApplication();
		// The codes of the table show on the login screen (LoginScreenTest); other text passes.
		assertEquals("Some other text", Utils.getMessage("Some other text", context));
		// A null message falls back to the generic error text.
		assertEquals(text(R.string.mes_error_1), Utils.getMessage(null, context));
	}
}
