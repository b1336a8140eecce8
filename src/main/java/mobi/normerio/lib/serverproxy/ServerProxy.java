package mobi.normerio.lib.serverproxy;

import mobi.normerio.lib.net.SocketClient;

/**
 * Runs the control connection's loop on its own thread, one at a time.
 */
public enum ServerProxy {
  INSTANCE;

  private Thread thread;

  public synchronized void start() {
    if (thread == null || !thread.isAlive()) {
      thread = new Thread(new Runnable() {
        public void run() {
          SocketClient.getInstance().runLoop();
        }
      }, "ServerProxy");
      thread.setDaemon(true);
      thread.start();
    }
  }
}
