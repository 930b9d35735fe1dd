/*
 * Tracks the current and the requested screen state: start() only requests the game state,
 * SessionManager copies targetState into currentState when the LOGIN reply arrives, and cleanup()
 * drops the request.
 */
package main;

public final class GameLogic {
   public static final int STATE_MENU = 0;
   public static final int STATE_GAME = 1;
   public static int currentState = STATE_MENU;
   public static int targetState = STATE_MENU;

   /**
    * 请求进入游戏, 登录应答后进入
    */
   public static void start() {
      targetState = STATE_GAME;
   }

   /**
    * 放弃尚未进入的状态
    */
   public static void cleanup() {
      targetState = currentState;
   }
}
