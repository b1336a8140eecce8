package mobi.normerio.lib.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue whose entries go stale: poll skips and drops entries older than maxAge.
 */
public final class ExpiringQueue {
  private final LinkedBlockingQueue<Entry> queue;

  public ExpiringQueue(int capacity) {
    queue = new LinkedBlockingQueue<Entry>(capacity);
  }

  public boolean offer(Object item) {
    return queue.offer(new Entry(item));
  }

  public int size() {
    return queue.size();
  }

  /**
   * Waits up to timeout for an entry no older than maxAge milliseconds; null when none comes.
   */
  public Object poll(long maxAge, long timeout, TimeUnit unit) {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    try {
      while (true) {
        Entry entry = queue.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        if (entry == null) {
          return null;
        }
        if (System.currentTimeMillis() - entry.added <= maxAge) {
          return entry.item;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private static final class Entry {
    final Object item;
    final long added = System.currentTimeMillis();

    Entry(Object item) {
      this.item = item;
    }
  }
}
