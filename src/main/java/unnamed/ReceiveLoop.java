/*
 * Reads framed packets while connected, decrypting with the rolling XOR key once encryption is on,
 * and passes each to the listener. A frame is a type byte and then a length: 4 bytes after a -32
 * marker, which is followed by the real type, otherwise 2 bytes. The payload comes last. A -27
 * packet is taken here as the cipher key and turns on encryption, which lets SendLoop start
 * draining its queue. A read failure closes the connection and reports a disconnect or, within 500
 * ms of connecting, a connection error.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class ReceiveLoop implements Runnable {
   private SocketClient client;

   ReceiveLoop(SocketClient client) {
      this.client = client;
   }

   public final void run() {
      try {
         while(true) {
            if (this.client.connected) {
               byte type = this.client.input.readByte();
               //是否解密
               if (SocketClient.isEncrypted(this.client)) {
                  type = SocketClient.decrypt(this.client, type);
               }

               int length;
               // Long frame: the real type byte follows, then a 4-byte big-endian length, each
               // byte passed through decrypt in stream order.
               if (type == -32) {
                  type = this.client.input.readByte();
                  if (SocketClient.isEncrypted(this.client)) {
                     type = SocketClient.decrypt(this.client, type);
                  }

                  length = (SocketClient.decrypt(this.client, this.client.input.readByte()) & 255) << 24 | (SocketClient.decrypt(this.client, this.client.input.readByte()) & 255) << 16 | (SocketClient.decrypt(this.client, this.client.input.readByte()) & 255) << 8 | SocketClient.decrypt(this.client, this.client.input.readByte()) & 255;
               } else if (SocketClient.isEncrypted(this.client)) {
                  // Both bytes are read before decrypting so the key position advances in wire
                  // order; e.g. high 0x01 and low 0x2C give length 300.
                  byte high = this.client.input.readByte();
                  byte low = this.client.input.readByte();
                  if (SocketClient.isEncrypted(this.client)) {
                     high = SocketClient.decrypt(this.client, high);
                     low = SocketClient.decrypt(this.client, low);
                  }

                  length = (high & 255) << 8 | low & 255;
               } else {
                  length = this.client.input.readUnsignedShort();
               }

               // A zero length yields an empty array and the read loop below is skipped.
               byte[] data = new byte[length];
               int offset = 0;
               int count = 0;

               while (count != -1 && offset < length) {
                  // read may return fewer bytes than asked, so this repeats until the payload is
                  // full or the stream ends with -1.
                  if ((count = this.client.input.read(data, offset, length - offset)) > 0) {
                     offset += count;
                     // The first chunk also adds 5 bytes of header overhead, matching writePacket;
                     // a 300-byte payload read at once adds 305.
                     this.client.bytesReceived += offset == count ? count + 5 : count;
                     int total = this.client.bytesReceived + this.client.bytesSent;
                     // Total traffic in KB with one rough decimal: 2150 bytes gives 2150/1024 = 2
                     // and (2150%1024)/102 = 1, so "2.1Kb".
                     this.client.statusText = new StringBuffer(String.valueOf(total / 1024)).append(".").append(total % 1024 / 102).append("Kb").toString();
                  }
               }

               if (offset < length) {
                  throw new EOFException();
               }

               // The payload continues from the key position left by the header bytes.
               if (SocketClient.isEncrypted(this.client)) {
                  for(int i = 0; i < data.length; ++i) {
                     data[i] = SocketClient.decrypt(this.client, data[i]);
                  }
               }

               Packet packet;
               if ((packet = new Packet(type, data)).type == -27) {
                  this.readKey(packet);
               } else {
                  this.client.listener.onPacket(packet);
               }
               continue;
            }

            // Reached once connected is cleared, e.g. by close(), ending the thread quietly.
            return;
         }
      } catch (Exception e) {
         if (this.client.connected) {
            if (this.client.connection != null) {
               SocketClient.closeConnection(this.client);
            }

            if (this.client.listener != null) {
               // Failures within 500 ms of the connect time count as connection errors, later ones
               // as disconnects.
               if (System.currentTimeMillis() - SocketClient.getConnectTime(this.client) > 500L) {
                  this.client.listener.onDisconnected();
                  return;
               }

               this.client.listener.onConnectionError();
            }
         }
      }

   }

   /**
    * 读取秘钥
    * @param packet 为秘钥赋值
    * @throws IOException
    */
   private void readKey(Packet packet) throws IOException {
      // Key payload is one length byte followed by that many key bytes.
      byte keyLength = packet.getInputStream().readByte();
      this.client.cipherKey = new byte[keyLength];

      for(int i = 0; i < keyLength; ++i) {
         this.client.cipherKey[i] = packet.getInputStream().readByte();
      }

      // Each byte is XORed with the already-updated previous one, so the key is a running XOR:
      // received 1,2,4 becomes 1,3,7.
      for(int i = 0; i < this.client.cipherKey.length - 1; ++i) {
         this.client.cipherKey[i + 1] ^= this.client.cipherKey[i];
      }

      // Set last, after the key is complete, so no byte is decrypted or encrypted with a partial
      // key.
      SocketClient.setEncrypted(this.client, true);
   }
}
