/*
 * Operations a network client offers: connect to an address, send a packet, log in and out.
 */
package unnamed;

public interface NetworkClient {
   void connect(String address);

   void send(Packet packet);

   void login();

   void logout();
}
