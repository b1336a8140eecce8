package mobi.normerio.lib.log;

/**
 * Logging facade whose output is disabled.
 */
public final class Logger {
  private String TAG;

  public Logger(String tag) {
    TAG = tag;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(String msg) {
    String tag = TAG;
  }

  public void debug(String msg) {
    String tag = TAG;
  }

  public void info(String msg) {
    String tag = TAG;
  }

  public void warnWithCause(String msg, Throwable throwable) {
    String tag = TAG;
  }

  public void notice(String msg) {
    String tag = TAG;
  }

  public void logFailure(String msg, Throwable throwable) {
    String tag = TAG;
  }

  public void error(String msg, Throwable throwable) {
    String tag = TAG;
  }
}
