/*
 * Starts the network session when the MIDlet starts. It reads the version and Server-Address
 * application properties, makes SessionManager the listener of the SocketClient singleton, then
 * logs in; on destroy it logs out and frees registered static data.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.SessionManager;
import unnamed.SocketClient;
import unnamed.Static;

public final class GameMidlet extends MIDlet {
   public static String version;

   protected final void startApp() {
      version = this.getAppProperty("MIDlet-Version");
      SocketClient.serverAddress = this.getAppProperty("Server-Address");
      SocketClient.getInstance().listener = SessionManager.getInstance();
      SocketClient.getInstance().login();
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      SocketClient.getInstance().logout();
      Static.clearAll();
   }
}
