package unnamed;

/**
 * 消息类型 (-27, -31, -32 由 SocketClient 的分帧使用)
 */
public final class Commands {
   /**
    * A HANDSHAKE reply has no body; a LOGIN reply starts with an int player id.
    */
   public static final byte HANDSHAKE = 1;
   public static final byte LOGIN = 2;
}
