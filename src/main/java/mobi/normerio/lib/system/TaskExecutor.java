package mobi.normerio.lib.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work (uploads, downloads) on a shared pool.
 */
public final class TaskExecutor {
  private static final ExecutorService pool = Executors.newCachedThreadPool();

  public static void execute(Runnable task) {
    pool.execute(task);
  }
}
