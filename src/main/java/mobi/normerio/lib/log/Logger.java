/*
 * Every logging method accepts its arguments and does nothing, and isTraceEnabled reports false,
 * so callers that guard trace output skip building it; the tag is stored but read nowhere here.
 */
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
  }

  public void debug(String msg) {
  }

  public void info(String msg) {
  }

  public void warnWithCause(String msg, Throwable throwable) {
  }

  public void notice(String msg) {
  }

  public void logFailure(String msg, Throwable throwable) {
  }

  public void error(String msg, Throwable throwable) {
  }
}
