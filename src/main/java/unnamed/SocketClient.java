/*
 * Singleton socket client owning the connection streams, the send and receive loops and the
 * rolling XOR cipher state. connect() starts a ConnectTask thread that opens the socket and
 * launches both loops; send() only queues. Queued packets go out once ReceiveLoop has installed
 * the key. Reads and writes keep separate positions in one key, so each direction must process
 * bytes in wire order. close() resets flags and cipher state, closes the streams and interrupts
 * every worker thread; login() runs it through logout() before starting a new LoginTask.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;

import main.GameLogic;
import main.GameMidlet;

public final class SocketClient implements NetworkClient {
   private static SocketClient instance ;
   public DataOutputStream output;
   public DataInputStream input;
   public ClientListener listener;
   public SocketConnection connection;
   public boolean connected;
   public boolean connecting;
   private SendLoop sender;
   private ReceiveLoop receiver;
   private Thread connectThread;
   private Thread timeoutThread;
   private Thread senderThread;
   private Thread receiverThread;
   private Thread loginThread;
   /**
    * Both counters add 5 bytes of overhead per packet on top of the payload.
    */
   public int bytesSent;
   public int bytesReceived;
   private boolean encrypted;
   public byte[] cipherKey ;
   /**
    * Next key index for decrypting and for encrypting; close() resets both to 0.
    */
   private byte readKeyPos;
   private byte writeKeyPos;
   /**
    * Set by ConnectTask once the streams are open; ReceiveLoop uses it for the 500 ms rule.
    */
   private long connectTime;
   public String statusText;
   /**
    * Last address given to connect(); LoginTask connects to it again.
    */
   public static String serverAddress;
   /**
    * Monitor shared by awaitNotify and wakeAll.
    */
   private static Object lock ;

   static {
      Static.regClass(42);
      cinitclone();
   }

   public SocketClient() {
      this.sender = new SendLoop(this);
      this.receiver = new ReceiveLoop(this);
      this.statusText = "";
      this.cipherKey = null;
   }

   /**
    * Creates the singleton and the lock; after clears() this must run again before getInstance,
    * awaitNotify or wakeAll are used.
    */
   public static void cinitclone() {
      instance = new SocketClient();
      lock = new Object();
   }

   public static SocketClient getInstance() {
      return instance;
   }

   /**
    * 连接服务器
    * @param address 服务器地址
    */
   public final void connect(String address) {
      System.out.println(new StringBuffer("connect to ").append(address).append(" : ").append(GameMidlet.version).toString());
      // While a connect is pending or open, the call only logs.
      if (!this.connected && !this.connecting) {
         // Cleared so ConnectTask's first packet is written unencrypted.
         this.encrypted = false;
         this.connectThread = new Thread(new ConnectTask(this, address));
         this.connectThread.start();
         serverAddress = address;
      }

   }

   public final void send(Packet packet) {
      this.sender.enqueue(packet);
   }

   /**
    * Called from the ConnectTask and SendLoop threads; synchronized keeps each packet's bytes and
    * the write key position together. Wire format: type byte, 2-byte big-endian length, payload.
    */
   private synchronized void writePacket(Packet packet) {
      byte[] data = packet.getData();

      try {
         if (this.encrypted) {
            this.output.writeByte(this.encrypt(packet.type));
         } else {
            this.output.writeByte(packet.type);
         }

         if (data != null) {
            int length = data.length;
            // packet type -31 always sends its length unencrypted
            if (packet.type != -31 && this.encrypted) {
               // High byte then low byte, each consuming one key position, mirroring ReceiveLoop's
               // 2-byte case.
               this.output.writeByte(this.encrypt((byte)(length >> 8)));
               this.output.writeByte(this.encrypt((byte)length));
            } else {
               this.output.writeShort(length);//packet size
            }

            if (this.encrypted) {
               for(int i = 0; i < data.length; ++i) {
                  data[i] = this.encrypt(data[i]);
               }
            }

            this.output.write(data);
            // Counts a fixed 5 bytes per packet in addition to the payload, the same overhead
            // ReceiveLoop adds.
            this.bytesSent += 5 + data.length;
         } else {
            // A null payload is sent as length 0.
            this.output.writeShort(0);
            this.bytesSent += 5;
         }

         this.output.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * 加密
    * @param value 原数据
    * @return 加密后数据
    */
   private byte encrypt(byte value) {
      // XOR with the current key byte; e.g. key {3,7} and value 5 gives 6, then the next byte uses
      // 7.
      byte result = (byte)(this.cipherKey[this.writeKeyPos++] & 255 ^ value & 255);
      if (this.writeKeyPos >= this.cipherKey.length) {
         // Wraps the position back into the key once it reaches the end.
         this.writeKeyPos = (byte)(this.writeKeyPos % this.cipherKey.length);
      }

      return result;
   }

   public final void logout() {
      GameState.reset();
      this.close();
   }

   private void close() {
      // Flags cleared first so both loops stop at their next check of connected or encrypted.
      this.encrypted = false;
      this.connected = false;
      this.connecting = false;
      this.cipherKey = null;
      this.readKeyPos = 0;
      this.writeKeyPos = 0;
      this.sender.clear();

      try {
         if (this.connection != null) {
            this.connection.close();
            this.connection = null;
         }

         if (this.output != null) {
            this.output.close();
            this.output = null;
         }

         if (this.input != null) {
            this.input.close();
            this.input = null;
         }

         if (this.connectThread != null) {
            if (this.connectThread.isAlive()) {
               this.connectThread.interrupt();
            }

            this.connectThread = null;
         }

         if (this.timeoutThread != null) {
            if (this.timeoutThread.isAlive()) {
               this.timeoutThread.interrupt();
            }

            this.timeoutThread = null;
         }

         if (this.senderThread != null) {
            if (this.senderThread.isAlive()) {
               this.senderThread.interrupt();
            }

            this.senderThread = null;
         }

         if (this.receiverThread != null) {
            if (this.receiverThread.isAlive()) {
               this.receiverThread.interrupt();
            }

            this.receiverThread = null;
         }

         if (this.loginThread != null) {
            if (this.loginThread.isAlive()) {
               this.loginThread.interrupt();
            }

            this.loginThread = null;
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * 登录
    */
   public final void login() {
      // Runs cleanup only while the current state differs from the target state.
      if (GameLogic.currentState != GameLogic.targetState) {
         GameLogic.cleanup();
      }

      // Tears down any previous session first, so the new LoginTask starts with no key, threads or
      // queued packets.
      this.logout();
      this.loginThread = new Thread(new LoginTask(this));
      this.loginThread.start();
   }

   /**
    * 唤醒所有
    */
   public static void wakeAll() {
      // Releases every thread blocked in awaitNotify, such as a LoginTask waiting between
      // handshake and LOGIN.
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   static Thread getConnectThread(SocketClient client) {
      return client.connectThread;
   }

   static void setTimeoutThread(SocketClient client, Thread thread) {
      client.timeoutThread = thread;
   }

   static Thread getTimeoutThread(SocketClient client) {
      return client.timeoutThread;
   }

   static SendLoop getSender(SocketClient client) {
      return client.sender;
   }

   static void setSenderThread(SocketClient client, Thread thread) {
      client.senderThread = thread;
   }

   static ReceiveLoop getReceiver(SocketClient client) {
      return client.receiver;
   }

   static void setReceiverThread(SocketClient client, Thread thread) {
      client.receiverThread = thread;
   }

   static Thread getSenderThread(SocketClient client) {
      return client.senderThread;
   }

   static Thread getReceiverThread(SocketClient client) {
      return client.receiverThread;
   }

   static void setConnectTime(SocketClient client, long time) {
      client.connectTime = time;
   }

   static void writePacketOf(SocketClient client, Packet packet) {
      client.writePacket(packet);
   }

   static boolean isEncrypted(SocketClient client) {
      return client.encrypted;
   }

   static byte decrypt(SocketClient client, byte value) {
      // Mirrors encrypt with readKeyPos; XOR with the same key byte restores the original value.
      byte result = (byte)(client.cipherKey[client.readKeyPos++] & 255 ^ value & 255);
      if (client.readKeyPos >= client.cipherKey.length) {
         client.readKeyPos = (byte)(client.readKeyPos % client.cipherKey.length);
      }

      return result;
   }

   static void closeConnection(SocketClient client) {
      client.close();
   }

   static long getConnectTime(SocketClient client) {
      return client.connectTime;
   }

   static void setEncrypted(SocketClient client, boolean value) {
      client.encrypted = value;
   }

   /**
    * 等待唤醒
    */
   static void awaitNotify() {
      // Blocks until wakeAll; an interrupt or other exception also returns, silently.
      synchronized(lock) {
         try {
            lock.wait();
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Nulls the singleton, address and lock; cinitclone must run again before the client is used.
    */
   public static void clears() {
      instance = null;
      serverAddress = null;
      lock = null;
   }
}
