package mobi.normerio.lib.net;

/**
 * The work ServerProxy runs on its own thread: keeps the control connection up.
 */
public interface ConnectionTask {
  void runLoop();
}
