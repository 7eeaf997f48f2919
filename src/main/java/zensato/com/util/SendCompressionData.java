/*
 * Finds the device's first non-loopback IPv4 address, and posts an address, a license and an
 * on/off flag to the account server's compression operation. Both methods block on interface or
 * network access, so they belong off the main thread. Every failure is logged and swallowed:
 * getLocalIpAddress then returns null and send returns normally, so callers get no error signal.
 */
package zensato.com.util;

import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Tells the account server the device's address so it compresses (or stops compressing) the data
 * sent to it. Runs on the caller's thread; callers use a background thread.
 */
public class SendCompressionData {

	private static final String TAG = SendCompressionData.class.getSimpleName();

	private static final String OPERATION = "compression";

	/**
	 * The first IPv4 address of an interface other than loopback, null when there is none.
	 */
	public static String getLocalIpAddress() {
		// Any exception, including one from walking the interfaces, is caught below, and null is
		// returned.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> addresses = intf.getInetAddresses(); addresses
						.hasMoreElements();) {
					InetAddress inetAddress = addresses.nextElement();
					// IPv6 addresses are skipped, and interfaces aren't checked for being up. The
					// first match in enumeration order wins, whichever interface it belongs to.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}

	/**
	 * POSTs license, ip and flag ("on"/"off") to the server's compression operation. The answer
	 * is read and only logged.
	 */
	public static void send(String license, String ip, String flag) {
		String server = BaseRequestManager.getServerUrl();
		HttpURLConnection connection = null;
		try {
			// Each value is URL-encoded and a null becomes empty. For example, license ab&c, ip
			// null and flag on give license=ab%26c&ip=&flag=on.
			String body = "license=" + encode(license) + "&ip=" + encode(ip) + "&flag="
					+ encode(flag);
			// The operation name is appended as it stands, so the server URL must end with a slash
			// for the path to end in /compression.
			connection = (HttpURLConnection) new URL(server + OPERATION).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// 15000 ms each for connecting and for reading.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the status. For a status of 400 or
			// more, getInputStream throws, so error answers end up in the catch instead of being
			// logged as answers.
			int code = connection.getResponseCode();
			InputStream in = connection.getInputStream();
			StringBuilder answer = new StringBuilder();
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at the end of the stream; the > 0 test also stops on a read of zero
			// bytes.
			while ((n = in.read(buffer)) > 0) {
				answer.append(new String(buffer, 0, n, "UTF-8"));
			}
			in.close();
			Logger.d(TAG, "send", "status: " + code + " answer: " + answer);
		} catch (Exception e) {
			Logger.e(TAG, "send", e);
		} finally {
			// Runs in finally, so the connection is released on success and on failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) throws java.io.UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
