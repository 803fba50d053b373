/*
 * Fills an ApplicationProfile from a services XML file. Top-level properties go to the
 * application. Each include is loaded recursively into its own ApplicationProfile and added as a
 * parent. Each profile element becomes a ServiceProfile with its properties and services, and each
 * service carries its class, dependency names and properties.
 */
package no.dravivio.common.as;

import static no.dravivio.common.config.ConfigTypeLoader.children;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigLoader;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ConfigTypeLoader;
import no.dravivio.common.config.SourceId;

import org.w3c.dom.Element;

/**
 * Reads a services file into an ApplicationProfile:
 * 
 * <pre>
 * &lt;application&gt;
 *   &lt;property name="key" value="value"/&gt;
 *   &lt;include file="other.services.xml"/&gt;
 *   &lt;profile name="server" extends="base"&gt;
 *     &lt;property name="key" value="value"/&gt;
 *     &lt;service name="ConfigManager" class="no.dravivio.common.config.ConfigManagerImpl" depends="A,B"&gt;
 *       &lt;property name="key" value="value"/&gt;
 *     &lt;/service&gt;
 *   &lt;/profile&gt;
 * &lt;/application&gt;
 * </pre>
 * 
 * An included file is loaded into an ApplicationProfile of its own, which becomes a parent.
 */
public class ServicesXmlLoader implements ConfigLoader {

   public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
      // The container must be an ApplicationProfile, or the cast throws ClassCastException.
      ApplicationProfile app = (ApplicationProfile) cont;
      Element root = ConfigTypeLoader.parse(source);
      if (root == null) {
         return;
      }
      // Elements other than property, include and profile are ignored.
      for (Element e : children(root, null)) {
         if (e.getTagName().equals("property")) {
            app.setProperty(e.getAttribute("name"), e.getAttribute("value"));
         } else if (e.getTagName().equals("include")) {
            ApplicationProfile inc = new ApplicationProfile();
            // The include's file name is resolved through the same source factory that produced
            // this source.
            inc.setSource(source.getFactory().getSource(new SourceId(e.getAttribute("file"))));
            // The included file is fully loaded before it is added as a parent.
            load(inc, inc.getSource());
            app.addParent(inc);
         } else if (e.getTagName().equals("profile")) {
            app.add(profile(e));
         }
      }
   }

   private static ServiceProfile profile(Element e) {
      ServiceProfile profile = new ServiceProfile(e.getAttribute("name"));
      // The extended profile is set only when the attribute is present.
      if (e.hasAttribute("extends")) {
         profile.setExtendedProfile(e.getAttribute("extends"));
      }
      for (Element p : children(e, "property")) {
         profile.setProperty(p.getAttribute("name"), p.getAttribute("value"));
      }
      for (Element s : children(e, "service")) {
         List<String> depends = new ArrayList<String>();
         // An absent depends attribute reads as "", which splits to one empty string and is
         // dropped. "A, B,," gives [A, B].
         for (String d : s.getAttribute("depends").split(",")) {
            if (d.trim().length() > 0) {
               depends.add(d.trim());
            }
         }
         ServiceProperties service = new ServiceProperties(s.getAttribute("name"), s.getAttribute("class"), depends);
         for (Element p : children(s, "property")) {
            service.setProperty(p.getAttribute("name"), p.getAttribute("value"));
         }
         profile.add(service);
      }
      return profile;
   }
}
