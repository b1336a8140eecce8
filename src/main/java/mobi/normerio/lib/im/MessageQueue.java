/*
 * Buffers message-batch results from the server in an ExpiringQueue and asks the server for more
 * whenever the buffer runs low. enqueue wraps each result with its batch's retry flag.
 * pollWithTimeout waits for one entry and then calls refill, which queues a FetchRequest for the
 * shortfall below five on the shared SocketClient. The fetch is sent asynchronously, so any new
 * messages arrive only through a later enqueue.
 */
package mobi.normerio.lib.im;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.util.ExpiringQueue;
import mobi.normerio.lib.wire.control.FetchRequest;
import mobi.normerio.lib.wire.control.UploadResponses;

public enum MessageQueue
{
  INSTANCE;
  
  private ExpiringQueue queue = new ExpiringQueue(20);
  
  private MessageQueue() {}
  
  public void requestMessages(int count)
  {
    String requestId = Integer.toString(new Random().nextInt());
    FetchRequest request = new FetchRequest(requestId, count);
    SocketClient.getInstance().sendControl(request);
  }
  
  public void enqueue(UploadResponses responses)
  {
    for (UploadResponses.UploadResult result : responses.results)
    {
      // Every result in one batch gets that batch's single retry flag.
      this.queue.offer(new QueuedMessage(result, responses.retry));
    }
  }
  
  QueuedMessage poll()
  {
    return pollWithTimeout(2000);
  }
  
  QueuedMessage pollWithTimeout(int timeoutMs)
  {
    QueuedMessage message = (QueuedMessage)this.queue.poll(14400000L, timeoutMs, TimeUnit.MILLISECONDS);
    // refill runs after every poll, whether or not a message came back, so taking messages out is
    // what triggers fetching more.
    refill();
    return message;
  }
  
  /**
   * Requests more messages from the server when fewer than five are queued.
   */
  public void refill()
  {
    // Example: with 2 entries queued, missing is 3 and three messages are requested; at five or
    // more entries nothing is sent.
    int missing = 5 - this.queue.size();
    if (missing > 0) {
      requestMessages(missing);
    }
  }
  
  static final class QueuedMessage
  {
    final UploadResponses.UploadResult payload;
    final boolean retry;
    
    private QueuedMessage(UploadResponses.UploadResult payload, boolean retry)
    {
      this.payload = payload;
      this.retry = retry;
    }
  }
}
