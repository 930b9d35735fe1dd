// Stand-in for the runtime library's lib.Connector, which the game was built on and which is not to be had:
// open() hands on to the MIDP runtime's javax.microedition.io.Connector.
package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Connector {
   public static Connection open(String name) throws IOException {
      return javax.microedition.io.Connector.open(name);
   }
}
