/*
 * Runs GameServer on a free loopback port and logs in the way GameMidlet.startApp does. It then
 * checks the player id and state that the LOGIN reply sets, and what logout and Static.clearAll
 * leave behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import main.GameLogic;
import org.junit.Test;
import server.GameServer;

/**
 * Logging in as GameMidlet starts it, against the server stand-in on a free loopback port.
 */
public class LoginTest {
   @Test
   public void loginGetsAPlayerIdAndLogoutClearsIt() throws Exception {
      final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      new Thread() {
         public void run() {
            try {
               // serve only ends by throwing, which happens once server.close() at the end makes
               // accept fail; that exception is ignored.
               GameServer.serve(server);
            } catch (IOException e) {
            }
         }
      }.start();
      SocketClient.serverAddress = "socket://127.0.0.1:" + server.getLocalPort();
      SocketClient.getInstance().listener = SessionManager.getInstance();
      SocketClient.getInstance().login();
      // The reply may arrive after login() returns, so this waits up to about 5 s (500 polls of 10
      // ms) for a nonzero id.
      for (int i = 0; i < 500 && GameState.playerId == 0; i++) {
         Thread.sleep(10);
      }

      assertTrue(GameState.playerId > 0);
      assertEquals(GameLogic.targetState, GameLogic.currentState);
      assertEquals(GameLogic.STATE_GAME, GameLogic.currentState);
      SocketClient.getInstance().logout();
      assertEquals(0, GameState.playerId);
      Static.clearAll();
      // Expects SocketClient.clears(), reached through id 42 in Static, to leave no instance.
      assertNull(SocketClient.getInstance());
      server.close();
   }
}
