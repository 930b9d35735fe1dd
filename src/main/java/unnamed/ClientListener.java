/*
 * Callbacks through which a network client reports connection events and received packets.
 */
package unnamed;

public interface ClientListener {
   void onConnected();

   void onConnectionError();

   void onDisconnected();

   void onPacket(Packet packet);
}
