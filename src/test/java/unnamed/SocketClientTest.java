/*
 * Tests SocketClient against a raw socket peer that plays the server's part byte by byte. open()
 * does the unencrypted key exchange before each test. From then on, the peer XORs every byte it
 * reads or writes with a running key and keeps a separate position for each direction. The test
 * class, as ClientListener, records connection events and packets in order for awaitEvent to poll.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A peer on a loopback port answers the key exchange, then talks to SocketClient in its ciphered framing.
 */
public class SocketClientTest implements ClientListener {
   private static final byte[] KEY = {5, -3, 77, 12, 90};
   private final Vector events = new Vector();
   private final SocketClient client = new SocketClient();
   private ServerSocket server;
   private Socket peer;
   private DataInputStream in;
   private DataOutputStream out;
   private byte[] cipherKey;
   private int readKeyPos;
   private int writeKeyPos;

   public void onConnected() {
      this.events.addElement("connected");
   }

   public void onConnectionError() {
      this.events.addElement("connection error");
   }

   public void onDisconnected() {
      this.events.addElement("disconnected");
   }

   public void onPacket(Packet packet) {
      this.events.addElement(packet);
   }

   @Before
   public void open() throws IOException {
      this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      this.client.listener = this;
      this.client.connect("socket://127.0.0.1:" + this.server.getLocalPort());
      this.peer = this.server.accept();
      this.in = new DataInputStream(this.peer.getInputStream());
      this.out = new DataOutputStream(this.peer.getOutputStream());
      // The client opens with a -27 frame of zero length, sent in clear.
      assertEquals(-27, this.in.readByte());
      assertEquals(0, this.in.readUnsignedShort());
      // Replies -27 with length 6: one byte giving the key length 5, then the five key bytes, all
      // in clear.
      this.out.write(new byte[] {-27, 0, 6, 5});
      this.out.write(KEY);
      this.cipherKey = (byte[]) KEY.clone();
      // Each byte becomes the XOR of itself and all bytes before it, so {5, -3, ...} becomes {5,
      // -8, ...}, since -3 ^ 5 = -8.
      for (int i = 1; i < this.cipherKey.length; i++) {
         this.cipherKey[i] ^= this.cipherKey[i - 1];
      }
      this.readKeyPos = 0;
      this.writeKeyPos = 0;
   }

   @After
   public void close() throws IOException {
      this.client.logout();
      this.peer.close();
      this.server.close();
   }

   private byte read() throws IOException {
      // The key position advances on each ciphered byte and wraps at the key length; bytes read
      // directly from in do not use it.
      return (byte) (this.in.readByte() ^ this.cipherKey[this.readKeyPos++ % this.cipherKey.length]);
   }

   private byte[] readBody(int length) throws IOException {
      byte[] body = new byte[length];
      for (int i = 0; i < length; i++) {
         body[i] = this.read();
      }
      return body;
   }

   private void write(int... frame) throws IOException {
      for (int i = 0; i < frame.length; i++) {
         this.out.writeByte(frame[i] ^ this.cipherKey[this.writeKeyPos++ % this.cipherKey.length]);
      }
   }

   private Object awaitEvent(int index) throws InterruptedException {
      // Waits up to about 5 s; if the event never comes, elementAt throws and the test fails.
      for (int i = 0; i < 500 && this.events.size() <= index; i++) {
         Thread.sleep(10);
      }
      return this.events.elementAt(index);
   }

   @Test
   public void sentPacketsDecryptToWhatWasSent() throws IOException {
      Packet packet = new Packet((byte) 9);
      packet.getOutputStream().writeUTF("hi");
      this.client.send(packet);
      // A -31 frame carries its length in clear: the peer reads it with readUnsignedShort, outside
      // the key stream, while the type and body stay ciphered.
      Packet plainLength = new Packet((byte) -31);
      plainLength.getOutputStream().writeShort(300);
      this.client.send(plainLength);
      this.client.send(new Packet((byte) 4));

      // Expected frames: type 9, length 4, body {0, 2, 'h', 'i'} from writeUTF; then -31 with body
      // {1, 44}, since 300 = 1*256 + 44; then type 4 with length 0.
      assertEquals(9, this.read());
      assertArrayEquals(new byte[] {0, 4}, this.readBody(2));
      assertArrayEquals(new byte[] {0, 2, 'h', 'i'}, this.readBody(4));
      assertEquals(-31, this.read());
      assertEquals(2, this.in.readUnsignedShort());
      assertArrayEquals(new byte[] {1, 44}, this.readBody(2));
      assertArrayEquals(new byte[] {4, 0, 0}, this.readBody(3));
   }

   @Test
   public void encryptedAndLongFormPacketsReachTheListenerIntact() throws Exception {
      this.write(9, 0, 3, 1, 2, 3);
      // -32 is a long form: inner type 12, a 4-byte length of 2, then the body {7, 8}, which must
      // reach the listener as a type 12 packet.
      this.write(-32, 12, 0, 0, 0, 2, 7, 8);

      assertEquals("connected", this.awaitEvent(0));
      Packet packet = (Packet) this.awaitEvent(1);
      assertEquals(9, packet.type);
      assertArrayEquals(new byte[] {1, 2, 3}, packet.getData());
      packet = (Packet) this.awaitEvent(2);
      assertEquals(12, packet.type);
      assertArrayEquals(new byte[] {7, 8}, packet.getData());
   }

   @Test
   public void connectionFailuresFollowThe500msRule() throws Exception {
      // A drop within 500 ms of connecting must be reported as a connection error, at index 1
      // after connected.
      this.peer.close();
      assertEquals("connection error", this.awaitEvent(1));
      this.close();

      // Reconnects the same client; index 2 should be its new connected event, and a drop after
      // 600 ms counts as disconnected.
      this.open();
      Thread.sleep(600);
      this.peer.close();
      assertEquals("disconnected", this.awaitEvent(3));

      // A port whose socket was just closed refuses the connection, which must also be reported as
      // a connection error.
      ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      closed.close();
      this.client.connect("socket://127.0.0.1:" + closed.getLocalPort());
      assertEquals("connection error", this.awaitEvent(4));
   }
}
