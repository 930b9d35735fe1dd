/*
 * SessionManager sets playerId from the LOGIN reply, and reset() puts it back to zero.
 */
package unnamed;

public final class GameState {
   public static int playerId;

   public static void reset() {
      playerId = 0;
   }
}
