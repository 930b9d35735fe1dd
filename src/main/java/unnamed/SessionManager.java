/*
 * Eagerly created singleton that speaks the login protocol over SocketClient. The send methods
 * build packets and hand them to SocketClient.send, and onPacket, as the client's listener, reacts
 * to HANDSHAKE and LOGIN replies.
 */
package unnamed;

import java.io.IOException;

import main.GameLogic;

public final class SessionManager implements ClientListener {
   private static SessionManager instance = new SessionManager();

   public static SessionManager getInstance() {
      return instance;
   }

   /**
    * 握手
    */
   public final void sendHandshake(int protocolId, String protocolKey, String version) throws IOException {
      Packet packet = new Packet(Commands.HANDSHAKE);
      // Body layout: a 4-byte id, then each string as a 2-byte length and its bytes; a version
      // "1.0" takes 5 bytes.
      packet.getOutputStream().writeInt(protocolId);
      packet.getOutputStream().writeUTF(protocolKey);
      packet.getOutputStream().writeUTF(version);
      SocketClient.getInstance().send(packet);
   }

   public final void sendCommand(byte command) {
      SocketClient.getInstance().send(new Packet(command));
   }

   public final void onConnected() {
      System.out.println("connected");
   }

   public final void onConnectionError() {
      System.out.println("connection error");
   }

   public final void onDisconnected() {
      System.out.println("disconnected");
   }

   public final void onPacket(Packet packet) {
      try {
         if (packet.type == Commands.HANDSHAKE) {
            SocketClient.wakeAll();
         } else if (packet.type == Commands.LOGIN) {
            // The reply body starts with the player id; a body shorter than 4 bytes throws
            // EOFException, caught below, so the state stays unchanged.
            GameState.playerId = packet.getInputStream().readInt();
            // Completes the switch requested through GameLogic.start(); packets of other types
            // change nothing.
            GameLogic.currentState = GameLogic.targetState;
            System.out.println(new StringBuffer("login: player ").append(GameState.playerId).toString());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
