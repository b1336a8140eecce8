package mobi.normerio.lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands network changes to SocketClient. networkState is 0 without a connected network, else the
 * connected network's type plus one.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
  public static volatile int networkState = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    networkState = info != null && info.isConnected() ? info.getType() + 1 : 0;
    SocketClient.getInstance().onConnectivityChanged();
  }
}
