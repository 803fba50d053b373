/*
 * Tests ServiceStarter inside the test JVM rather than a child process. It checks how a profile is
 * merged from included files, an extended profile, a properties file, plugin services files and
 * command-line properties. It also checks that services start in dependency order, stop in reverse
 * and are followed by registered clean-ups, and that a service declared by an interface is reached
 * through the profile's ConnectorFactory. Each test writes its files with
 * ApplicationRunnerTest.write. The call order is create, init(null), startup, waitUntilReady and
 * later shutdown, and started services are fetched through the process-wide ServiceLocator.
 */
package no.dravivio.common.as;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.ICleanUp;

import org.junit.Test;

public class ServiceStarterTest {

   static final String SERVICE = RecordingService.class.getName();

   /**
    * Named as the class of a service entry, so the profile declares a service by interface only.
    */
   public interface Echo {
      String echo(String s);
   }

   /** The deployment's transport, here a local one that answers Echo calls. */
   public static class LocalConnectorFactory extends DefaultBaseService implements ConnectorFactory {
      /**
       * Ignores the requested interfaces and always proxies Echo. Every call on the proxy returns
       * the service name, a colon and the first argument, for example "EchoService:x".
       */
      public Object createConnector(String serviceName, Class[] interfaces) {
         return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Echo.class },
               (proxy, method, args) -> serviceName + ":" + args[0]);
      }
   }

   @Test
   public void profileLayersIncludesPluginsAndCommandLine() throws Exception {
      File dir = Files.createTempDirectory("conf").toFile();
      // The common layer: "level" is first set here at the application level, then by base, then
      // by p.
      write(dir, "common.services.xml", "<application><property name=\"app\" value=\"common\"/>"
            + "<property name=\"level\" value=\"app\"/>"
            + "<profile name=\"base\"><property name=\"level\" value=\"base\"/><property name=\"base\" value=\"yes\"/>"
            + "<service name=\"S1\" class=\"" + SERVICE + "\"/></profile></application>");
      // p extends base and declares S1 again; the expected service list holds S1 only once, in
      // front of S2.
      File services = write(dir, "services.xml", "<application><include file=\"common.services.xml\"/>"
            + "<profile name=\"p\" extends=\"base\"><property name=\"level\" value=\"own\"/>"
            + "<property name=\"cmd\" value=\"profile\"/><property name=\"shared\" value=\"child\"/>"
            + "<service name=\"S1\" class=\"" + SERVICE + "\"/>"
            + "<service name=\"S2\" class=\"" + SERVICE + "\"/></profile></application>");
      // Named after the profile. Its fromProps value is kept, but its "shared" value loses to the
      // profile's own "child".
      write(dir, "p.properties", "fromProps=props\nshared=props\n");
      // A plugin file for profile p that adds the property "plugin" and service S3, which come
      // after p's own services.
      write(dir, "p.extra.services.xml", "<application><profile name=\"p\"><property name=\"plugin\" value=\"yes\"/>"
            + "<service name=\"S3\" class=\"" + SERVICE + "\"/></profile></application>");
      // Matches the plugin name pattern but has no profile p; loading p still succeeds and takes
      // nothing from it.
      write(dir, "p.lacking.services.xml", "<application><profile name=\"q\"/></application>");
      Properties cmd = new Properties();
      cmd.setProperty("cmd", "line");
      // Config.RootDir is set to the temp dir with a trailing slash, the form in which the config
      // paths are given throughout these tests.
      cmd.setProperty("Config.RootDir", dir.getPath() + "/");

      ServiceProfile p = ServiceStarter.loadServiceProfile(services, "p", cmd);
      assertEquals("common", p.getProperty("app"));
      assertEquals("yes", p.getProperty("base"));
      // "level" is set three times: app, base and own. The profile's own value wins, and "cmd"
      // shows the command line beating the profile.
      assertEquals("own", p.getProperty("level"));
      assertEquals("line", p.getProperty("cmd"));
      assertEquals("props", p.getProperty("fromProps"));
      assertEquals("child", p.getProperty("shared"));
      assertEquals("yes", p.getProperty("plugin"));
      List<String> names = new ArrayList<String>();
      for (ServiceProperties s : p.getServices()) {
         names.add(s.getName());
      }
      assertEquals(Arrays.asList("S1", "S2", "S3"), names);

      // an include is found by its own name from a file not named *.services.xml
      File alt = write(dir, "alt.xml", new String(Files.readAllBytes(services.toPath()), "UTF-8"));
      assertEquals("common", ServiceStarter.loadServiceProfile(alt, "p", cmd).getProperty("app"));
   }

   @Test
   public void servicesFileFromTheClassPath() {
      Properties cmd = new Properties();
      cmd.setProperty("Config.UseClasspath", "TRUE");
      // No file is given; with Config.UseClasspath the profile "cp" is read from a class path
      // resource whose "found" property is "classpath".
      assertEquals("classpath", ServiceStarter.loadServiceProfile(null, "cp", cmd).getProperty("found"));
   }

   @Test
   public void lifecycleFromJavaStopsInReverseStartOrderThenCleansUp() throws Exception {
      File dir = Files.createTempDirectory("conf").toFile();
      File services = write(dir, "services.xml", "<application><profile name=\"life\">"
            + "<service name=\"L2\" class=\"" + SERVICE + "\" depends=\"L1\"/>"
            + "<service name=\"L1\" class=\"" + SERVICE + "\"/></profile></application>");
      ServiceStarter starter = ServiceStarter.create(services.getPath(), "life");
      starter.init(null);
      starter.startup();
      starter.waitUntilReady();
      // Registered after start, so only shutdown can trigger it.
      SingletonRegister.getInstance().add(new ICleanUp() {
         public void cleanUp() {
            RecordingService.record("cleanUp");
         }
      });
      // Drops the start events, so the list holds only what shutdown records.
      RecordingService.events.clear();
      starter.shutdown();
      // L2 depends on L1, so it started after L1, and it stops first; the registered clean-up runs
      // after all services have stopped.
      assertEquals(Arrays.asList("stop L2", "stop L1", "cleanUp"), RecordingService.events);
   }

   @Test(timeout = 20000)
   public void sharedDependenciesAreCheckedOnceEach() throws Exception {
      // Thirty diamonds are stacked on S0. Each S_i depends on A_i and B_i, and both of those
      // depend on S_(i-1), giving 91 services. There are 2^30 paths from S30 down to S0, so
      // walking shared dependencies once per path would not end inside the 20 s timeout.
      StringBuilder profile = new StringBuilder("<application><profile name=\"wide\">"
            + "<service name=\"S0\" class=\"" + SERVICE + "\"/>");
      for (int i = 1; i <= 30; i++) {
         profile.append("<service name=\"A" + i + "\" class=\"" + SERVICE + "\" depends=\"S" + (i - 1) + "\"/>"
               + "<service name=\"B" + i + "\" class=\"" + SERVICE + "\" depends=\"S" + (i - 1) + "\"/>"
               + "<service name=\"S" + i + "\" class=\"" + SERVICE + "\" depends=\"A" + i + ",B" + i + "\"/>");
      }
      File services = write(Files.createTempDirectory("conf").toFile(), "services.xml", profile + "</profile></application>");
      ServiceStarter starter = ServiceStarter.create(services.getPath(), "wide");
      starter.init(null);
      starter.startup();
      starter.waitUntilReady();
      starter.shutdown();
   }

   @Test
   public void interfaceServiceIsReachedThroughTheConnector() throws Exception {
      File dir = Files.createTempDirectory("conf").toFile();
      // The transport is registered as a service under the name ConnectorFactory, next to the
      // interface-only EchoService.
      File services = write(dir, "services.xml", "<application><profile name=\"remote\">"
            + "<service name=\"ConnectorFactory\" class=\"" + LocalConnectorFactory.class.getName() + "\"/>"
            + "<service name=\"EchoService\" class=\"" + Echo.class.getName() + "\"/></profile></application>");
      ServiceStarter starter = ServiceStarter.create(services.getPath(), "remote");
      starter.init(null);
      starter.startup();
      starter.waitUntilReady();
      Echo echo = (Echo) ServiceLocator.getInstance().lookup("EchoService", true);
      assertEquals("EchoService:x", echo.echo("x"));
      // The looked-up object must also behave under equals: it is found and removed from a list,
      // and does not equal a plain string.
      List<Object> list = new ArrayList<Object>(Arrays.asList("a", echo));
      assertTrue(list.remove(echo));
      assertNotEquals(echo, "a");
   }
}
