/*
 * Service started by the widget to toggle the VPN, choosing connect or disconnect from
 * VpnPreferences and the IS_ICS and certificate flags. Connecting opens ICSConnectActivity, calls
 * VpnController.connectVpn with stored values, or opens ConnectActivity. Disconnecting opens
 * DisconnectActivity or calls VpnController.disconnect. Each disconnect raises the cant-connect
 * flag that ShortcutProvider checks, and a Handler clears it after a delay that depends on the
 * path. mVpnController is rebuilt on every start and the service stops itself at the end of each
 * one.
 */
package gardarix.com.widget;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import zensato.com.l2tp.ConnectActivity;
import zensato.com.l2tp.DisconnectActivity;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;
import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.util.NotificationHelper;

/**
 * Connects or disconnects the VPN when started from the widget.
 */
public class VpnServiceForWidget extends Service {

  /**
   * Milliseconds the cant-connect flag stays raised after the DisconnectActivity path; 12000 means
   * 12 s during which idle widget taps get a wait toast.
   */
  private static final int DELAY_FROYO = 12000;
  /**
   * Same window for the VpnController.disconnect path: 6000 ms, or 6 s.
   */
  private static final int DELAY_ICS = 6000;
  private VpnController mVpnController;
  private String TAG = VpnServiceForWidget.class.getSimpleName();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onStart(Intent intent, int startId) {

    LogFile.writeLog("Start service from widget");

    // Built anew on every start, with this service passed as both arguments.
    this.mVpnController = new VpnController(this, this);

    final VpnPreferences vpnPreferences = new VpnPreferences(VpnServiceForWidget.this);

    Logger.d(TAG, "onStart", "connect?: " + vpnPreferences.isConnect() + " connecting?: "
        + vpnPreferences.isConnecting());

    Logger.d(TAG, "onStart", "ICS: " + OcsVpnApi.IS_ICS + " ecnrypt: "
        + vpnPreferences.getCertIsInstall());

    // Power-on is recorded before any branch, so it is set even when the bandwidth check fails and
    // nothing connects.
    vpnPreferences.setPowerOn(true);

    // Only neither connected nor connecting leads to a connect attempt; a connecting state falls
    // to the disconnect branch.
    if (!vpnPreferences.isConnect() && !vpnPreferences.isConnecting()) {// not connect
      // Expired bandwidth ends the attempt with a toast only: no activity opens and no
      // notification is shown.
      if (!NotificationHelper.checkNotExprire(this)) {
        Toast.makeText(this, getString(R.string.bandwidth_expired), Toast.LENGTH_LONG).show();
      } else if (OcsVpnApi.IS_ICS) {// connect for ICS
        intent = new Intent(VpnServiceForWidget.this, ICSConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
            getString(R.string.notification_not_running), R.drawable.icon_notification_yellow);

        startActivity(intent);
      } else {// connect for froyo
        // With a certificate installed the connection is made here from the stored IP, id and
        // account number, with no screen and no notification.
        if (vpnPreferences.getCertIsInstall()) {
          mVpnController.connectVpn(vpnPreferences.getIpWithCert(), vpnPreferences.getId(),
              vpnPreferences.getAccountNumber(), vpnPreferences.getAccountNumber());
        } else {// show activity if not install cert
          intent = new Intent(VpnServiceForWidget.this, ConnectActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
              getString(R.string.notification_not_running), R.drawable.icon_notification_yellow);

          startActivity(intent);
        }
      }
    } else {// disconnect
      final Handler handler = new Handler();
      // Without IS_ICS and without a certificate, disconnection is handed to DisconnectActivity;
      // every other case uses the controller in the else branch.
      if (!OcsVpnApi.IS_ICS && !vpnPreferences.getCertIsInstall()) {// disconnect for froyo
        intent = new Intent(this, DisconnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);// disconnect VPN

        NotificationHelper.showNotification(VpnServiceForWidget.this,
            VpnServiceForWidget.this.getString(R.string.ocs_notify),
            VpnServiceForWidget.this.getString(R.string.notification_not_running),
            R.drawable.icon_notification_red); // Show notification red

        // Raised after the disconnect starts so ShortcutProvider's wait toast covers the teardown;
        // the runnable below clears it after DELAY_FROYO.
        vpnPreferences.setCantConnect(true);

        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            vpnPreferences.setCantConnect(false);
          }
        }, DELAY_FROYO);
      } else {// disconnect for ICS
        // Disconnects the stored id directly, then raises the same flag for the shorter DELAY_ICS
        // window.
        mVpnController.disconnect(vpnPreferences.getId());

        NotificationHelper.showNotification(VpnServiceForWidget.this,
            VpnServiceForWidget.this.getString(R.string.ocs_notify),
            VpnServiceForWidget.this.getString(R.string.notification_not_running),
            R.drawable.icon_notification_red); // Show notification red

        vpnPreferences.setCantConnect(true);

        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            vpnPreferences.setCantConnect(false);
          }
        }, DELAY_ICS);
      }
    }
    super.onStart(intent, startId);
    // The work is handed on; the delayed resets run on the handler without the service.
    stopSelf(startId);
  }
}
