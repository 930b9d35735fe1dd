package unnamed;

import java.util.Vector;

/**
 * 待发送消息队列
 */
public final class PacketQueue extends Vector {
}
