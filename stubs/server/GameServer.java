// Stand-in for the game's server, which is not rebuilt: a plain loopback server that speaks the client's framing
// (type, 2-byte length, body, XOR with the rolling key), answers the key exchange, the handshake and LOGIN,
// and prints a line for each packet it takes in. Usage: java -cp target/classes server.GameServer PORT
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import unnamed.Commands;
import unnamed.Packet;
import unnamed.ProtocolInfo;

public final class GameServer implements Runnable {
   private static int lastPlayerId;
   private static Random random = new Random();
   private Socket socket;
   private DataInputStream input;
   private DataOutputStream output;
   private byte[] cipherKey;
   private int readKeyPos;
   private int writeKeyPos;

   public static void main(String[] args) throws IOException {
      serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
   }

   public static void serve(ServerSocket server) throws IOException {
      System.out.println("listening on " + server.getLocalSocketAddress());
      while(true) {
         new Thread(new GameServer(server.accept())).start();
      }
   }

   private GameServer(Socket socket) throws IOException {
      this.socket = socket;
      this.input = new DataInputStream(socket.getInputStream());
      this.output = new DataOutputStream(socket.getOutputStream());
   }

   public final void run() {
      try {
         while(true) {
            byte type = this.read();
            int length = type == -31 ? this.input.readUnsignedShort() : (this.read() & 255) << 8 | this.read() & 255;
            byte[] data = new byte[length];
            for(int i = 0; i < length; ++i) {
               data[i] = this.read();
            }

            DataInputStream body = new Packet(type, data).getInputStream();
            Packet answer = new Packet(type);
            DataOutputStream out = answer.getOutputStream();
            if (type == -27) {
               byte[] key = new byte[16];
               random.nextBytes(key);
               out.writeByte(key.length);
               out.write(key);
               this.write(answer);
               for(int i = 0; i < key.length - 1; ++i) {
                  key[i + 1] ^= key[i];
               }

               this.cipherKey = key;
               System.out.println("packet -27: key sent");
            } else if (type == Commands.HANDSHAKE) {
               int id = body.readInt();
               String key = body.readUTF();
               System.out.println("packet " + type + " handshake: id " + id + ", key " + key + ", version " + body.readUTF());
               if (id != ProtocolInfo.PROTOCOL_ID || !key.equals(ProtocolInfo.PROTOCOL_KEY)) {
                  break;
               }

               this.write(answer);
            } else if (type == Commands.LOGIN) {
               int playerId = nextPlayerId();
               out.writeInt(playerId);
               System.out.println("packet " + type + " login: player " + playerId);
               this.write(answer);
            } else {
               System.out.println("packet " + type + ": " + length + " bytes");
            }
         }
      } catch (IOException e) {
         ;
      }

      try {
         this.socket.close();
      } catch (IOException e) {
         ;
      }

      System.out.println("connection closed");
   }

   private static synchronized int nextPlayerId() {
      return ++lastPlayerId;
   }

   private byte read() throws IOException {
      byte value = this.input.readByte();
      return this.cipherKey == null ? value : (byte)(value ^ this.cipherKey[this.readKeyPos++ % this.cipherKey.length]);
   }

   private void write(Packet packet) throws IOException {
      byte[] data = packet.getData();
      byte[] frame = new byte[data.length + 3];
      frame[0] = packet.type;
      frame[1] = (byte)(data.length >> 8);
      frame[2] = (byte)data.length;
      System.arraycopy(data, 0, frame, 3, data.length);
      for(int i = 0; this.cipherKey != null && i < frame.length; ++i) {
         frame[i] ^= this.cipherKey[this.writeKeyPos++ % this.cipherKey.length];
      }

      this.output.write(frame);
      this.output.flush();
   }
}
