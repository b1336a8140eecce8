package mobi.normerio.lib.net;

import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.client.CallManager;

/**
 * Where the voice server of the registered region is: the setting arcvoice.server.REGION, else
 * arcvoice.server, as host:port (default localhost:7700). UDP voice goes to the same port.
 */
public final class ServerConfig {
  private static volatile String host = "localhost";
  private static volatile int port = 7700;

  public static void refresh() {
    ArcRegion region = CallManager.INSTANCE.getRegion();
    String server = System.getProperty("arcvoice.server", "localhost:7700");
    if (region != null) {
      server = System.getProperty("arcvoice.server." + region.name(), server);
    }
    int colon = server.lastIndexOf(':');
    host = server.substring(0, colon);
    port = Integer.parseInt(server.substring(colon + 1));
  }

  public static String getHost() {
    return host;
  }

  public static int getPort() {
    return port;
  }
}
