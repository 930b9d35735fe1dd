/*
 * Holds a type byte and a body. The body is either written for sending through a DataOutputStream
 * over a growing buffer (one-argument constructor) or given as received bytes, which are read back
 * through getInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Packet {
   public byte type;
   private byte[] data;
   private ByteArrayOutputStream buffer;
   private DataOutputStream output;
   private DataInputStream input;

   /**
    * 待发送的消息
    * @param type 消息类型
    */
   public Packet(byte type) {
      this.type = type;
      this.buffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.buffer);
   }

   /**
    * 收到的消息
    * @param type 消息类型
    * @param data 消息内容
    */
   public Packet(byte type, byte[] data) {
      this.type = type;
      this.data = data;
   }

   /**
    * Null for a packet built from received bytes, since only the one-argument constructor creates
    * it.
    */
   public final DataOutputStream getOutputStream() {
      return this.output;
   }

   /**
    * Copies the buffer again on every call, so bytes written after an earlier call appear in the
    * next result.
    */
   public final byte[] getData() {
      if (this.buffer != null) {
         this.data = this.buffer.toByteArray();
      }

      return this.data;
   }

   /**
    * Created once, so successive reads move on through the body rather than starting over from its
    * first byte.
    */
   public final DataInputStream getInputStream() {
      if (this.input == null) {
         this.input = new DataInputStream(new ByteArrayInputStream(this.data));
      }

      return this.input;
   }
}
