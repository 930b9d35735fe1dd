/*
 * Login sequence run on the thread started by SocketClient.login: starts game logic, connects to
 * the stored address and sends the handshake. It then blocks until wakeAll is called and sends
 * LOGIN; any exception ends it silently.
 */
package unnamed;

import main.GameLogic;

public final class LoginTask implements Runnable {
   private SocketClient client;

   LoginTask(SocketClient client) {
      this.client = client;
   }

   public final void run() {
      try {
         GameLogic.start();
         this.client.connect(SocketClient.serverAddress);
         SessionManager.getInstance().sendHandshake(ProtocolInfo.PROTOCOL_ID, ProtocolInfo.PROTOCOL_KEY, "1.4.3");
         SocketClient.awaitNotify();
         SessionManager.getInstance().sendCommand(Commands.LOGIN);
      } catch (Exception e) {
         ;
      }

   }
}
