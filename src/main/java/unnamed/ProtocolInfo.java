/*
 * GameServer ends the connection when the handshake carries an id or key that differs from these.
 */
package unnamed;

public final class ProtocolInfo {
   public static final int PROTOCOL_ID = 1401;
   public static final String PROTOCOL_KEY = "k7Qm2xZp";
}
