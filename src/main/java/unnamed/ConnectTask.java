/*
 * Opens the socket for a SocketClient on its own thread and starts the sender and receiver
 * threads. It also starts a 20-second watchdog that interrupts this thread if the connect is still
 * pending. On success it records the connect time, writes a type -27 packet in the clear, clears
 * the connecting flag and notifies the listener. On any exception it logs out and reports a
 * connection error.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ConnectTask implements Runnable {
   private final String address;
    final SocketClient client;

   ConnectTask(SocketClient client, String address) {
      this.client = client;

      this.address = address;
   }

   public final void run() {
      SocketClient.setTimeoutThread(this.client, new Thread(new ConnectTimeoutTask(this)));
      SocketClient.getTimeoutThread(this.client).start();
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      // Connected is set before the socket opens, so SendLoop and ReceiveLoop, which return as
      // soon as it is false, keep looping once started below.
      this.client.connecting = true;
      this.client.connected = true;

      try {
         // Connector.open may block; if connecting is still true after 20 seconds, the watchdog
         // interrupts this thread.
         this.client.connection = (SocketConnection)Connector.open(this.address);
         this.client.output = this.client.connection.openDataOutputStream();
         this.client.input = this.client.connection.openDataInputStream();
         SocketClient.setSenderThread(this.client, new Thread(SocketClient.getSender(this.client)));
         SocketClient.setReceiverThread(this.client, new Thread(SocketClient.getReceiver(this.client)));
         SocketClient.getSenderThread(this.client).start();
         SocketClient.getReceiverThread(this.client).start();
         SocketClient.setConnectTime(this.client, System.currentTimeMillis());
         // Encryption was switched off by connect(), so this packet goes out unencrypted;
         // ReceiveLoop reads the server's -27 reply as the cipher key.
         SocketClient.writePacketOf(this.client, new Packet((byte)-27));
         this.client.connecting = false;
         this.client.listener.onConnected();
      } catch (Exception e) {
         if (this.client.listener != null) {
            this.client.logout();
            this.client.listener.onConnectionError();
         }
      }

   }
}
