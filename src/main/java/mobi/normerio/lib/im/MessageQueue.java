package mobi.normerio.lib.im;

import java.util.List;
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
  
  public void requestMessages(int paramInt)
  {
    String str = Integer.toString(new Random().nextInt());
    FetchRequest localRequest = new FetchRequest(str, paramInt);
    SocketClient.getInstance().sendControl(localRequest);
  }
  
  public void enqueue(UploadResponses paramUploadResponses)
  {
    for (UploadResponses.UploadResult localUploadResult : (List<UploadResponses.UploadResult>) paramUploadResponses.results)
    {
      this.queue.offer(new QueuedMessage(localUploadResult, paramUploadResponses.retry));
    }
  }
  
  QueuedMessage poll()
  {
    return pollWithTimeout(2000);
  }
  
  QueuedMessage pollWithTimeout(int paramInt)
  {
    QueuedMessage localQueuedMessage = (QueuedMessage)this.queue.poll(14400000L, paramInt, TimeUnit.MILLISECONDS);
    refill();
    return localQueuedMessage;
  }
  
  /**
   * Requests more messages from the server when fewer than five are queued.
   */
  public void refill()
  {
    int i = 5 - this.queue.size();
    if (i > 0) {
      requestMessages(i);
    }
  }
  
  static final class QueuedMessage
  {
    final UploadResponses.UploadResult payload;
    final boolean retry;
    
    private QueuedMessage(UploadResponses.UploadResult paramUploadResult, boolean paramBoolean)
    {
      this.payload = paramUploadResult;
      this.retry = paramBoolean;
    }
  }
}
