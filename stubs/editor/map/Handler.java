package editor.map;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the editor program's "map" URL handler, which the editor registers in
 * TMNHandlerFactory and which does not ship with this library. A connection to map://path reads
 * the file at path under the folder given by the system property editor.map.root (by default the
 * working directory). The JDK finds this class through -Djava.protocol.handler.pkgs=editor.
 */
public class Handler extends URLStreamHandler {

   protected URLConnection openConnection(URL u) throws IOException {
      File file = new File(System.getProperty("editor.map.root", "."), u.getPath());
      return file.toURI().toURL().openConnection();
   }
}
