/*
 * Keeps a list of registered class ids, and clearAll runs each one's cleanup in order, then
 * empties the list.
 */
package unnamed;

import java.util.Vector;

/**
 * 退出时释放已注册类的静态数据
 */
public final class Static {
   private static Vector classes = new Vector();

   public static void regClass(int id) {
      classes.addElement(new Integer(id));
   }

   public static void clearAll() {
      for(int i = 0; i < classes.size(); ++i) {
         switch(((Integer)classes.elementAt(i)).intValue()) {
         // Only id 42 has a cleanup step; any other registered id is simply removed.
         case 42:
            SocketClient.clears();
         }
      }

      classes.removeAllElements();
   }
}
