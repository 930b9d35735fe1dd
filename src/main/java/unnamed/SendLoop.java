/*
 * Queues outgoing packets and, on its own thread, writes them in FIFO order through SocketClient
 * every 10 ms, but only once encryption is on. Until then packets wait in the queue. The loop
 * returns when connected is false and ends on interrupt.
 */
package unnamed;

public final class SendLoop implements Runnable {
   private PacketQueue queue;
   private SocketClient client;

   public SendLoop(SocketClient client) {
      this.client = client;
      this.queue = new PacketQueue();
   }

   /**
    * Called from close(), dropping packets queued for the closed connection.
    */
   public final void clear() {
      this.queue.removeAllElements();
   }

   public final void enqueue(Packet packet) {
      this.queue.addElement(packet);
   }

   public final void run() {
      try {
         while(true) {
            if (this.client.connected) {
               if (SocketClient.isEncrypted(this.client)) {
                  while(this.queue.size() > 0) {
                     //取出队列的消息并发送
                     Packet packet = (Packet)this.queue.elementAt(0);
                     this.queue.removeElementAt(0);
                     SocketClient.writePacketOf(this.client, packet);
                  }
               }

               Thread.sleep(10L);
               continue;
            }

            return;
         }
      } catch (InterruptedException e) {
         ;
      }

   }
}
