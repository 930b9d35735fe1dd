/*
 * Watchdog for ConnectTask: after a 20-second sleep, or an earlier interrupt, it interrupts the
 * connect thread if the client is still connecting.
 */
package unnamed;

public final class ConnectTimeoutTask implements Runnable {
   private ConnectTask connector;

   ConnectTimeoutTask(ConnectTask connector) {
      this.connector = connector;
   }

   public final void run() {
      try {
         Thread.sleep(20000L);
      } catch (InterruptedException e) {
         ;
      }

      if (this.connector.client.connecting) {
         SocketClient.getConnectThread(this.connector.client).interrupt();
      }

   }
}
