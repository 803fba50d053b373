/*
 * Exercises ResourceService with its image and template resources, and the shared Repository. Each
 * test calls ResourceService.create and then registers a resource under its ID. Images come from a
 * folder set in an Env.xml file; templates are loaded from an XML file through TagData.load and
 * looked up by id, with ref attributes resolved against other templates.
 */
package no.dravivio.common.resource;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

import no.dravivio.common.Env;

import org.junit.Test;

public class ResourceTest {

   @Test
   public void imagesFromTheConfiguredFolderOrThePlaceholder() throws Exception {
      // Headless mode lets the Swing icons be made without a display.
      System.setProperty("java.awt.headless", "true");
      // Writes the configuration that points resources.images at the images folder, relative to
      // the working directory.
      write(new File("../res/config"), "Env.xml", "<env><string key=\"resources.images\">../../res/images</string></env>");
      ResourceService.create();
      ResourceService service = ResourceService.getInstance();
      service.addResource(ImageResource.ID, new ImageResource());
      ImageIcon none = service.getImage("ImageNotFound.gif");
      assertNotNull(none);
      // The placeholder image is 1 pixel wide, and a missing file yields the very same icon
      // object.
      assertEquals(1, none.getIconWidth());
      assertSame(none, service.getImage("missing.png"));
      ImageIcon gray = service.getGrayImage("ImageNotFound.gif");
      assertNotNull(gray);
      // Gray versions are cached: a second call returns the same object.
      assertSame(gray, service.getGrayImage("ImageNotFound.gif"));
      assertEquals(1, ImageResource.getDisabledImage(none).getIconWidth());
   }

   @Test
   public void templatesAreResolvedThroughTheirRefAndBuilt() throws Exception {
      File file = write(Files.createTempDirectory("templates").toFile(), "templates.xml", "<templates>"
            + "<env id=\"default\" kind=\"default\"/>"
            + "<env id=\"base\" color=\"red\" size=\"1\"><env id=\"inner\" x=\"1\"/></env>"
            + "<env id=\"dnd\" ref=\"base\" size=\"2\"/>"
            + "<menu id=\"edit\" label=\"Edit\"><item id=\"copy\" label=\"Copy\"/><separator/><menu id=\"more\" label=\"More\"/></menu>"
            + "<window id=\"win\"><menu id=\"winmenu\" ref=\"edit\"/><env id=\"windnd\" ref=\"dnd\"/></window>"
            + "<menu id=\"top\" label=\"Top\"><menu ref=\"edit\"/></menu><env id=\"outer\"><env id=\"nested\" ref=\"base\"/></env>"
            + "</templates>");
      ResourceService.create();
      ResourceService service = ResourceService.getInstance();
      TemplateResource templates = TemplateResource.getInstance();
      service.addResource(TemplateResource.ID, templates);
      TagData.load(file, templates);

      Env dnd = (Env) templates.getResource("dnd", false);
      // dnd takes color and the nested inner.x from base through ref, while its own size 2
      // overrides base's 1.
      assertEquals("red", dnd.getString("color"));
      assertEquals("2", dnd.getString("size"));
      assertEquals("1", dnd.getString("inner.x"));
      // An unknown id with the fallback flag gives the "default" template; without the flag it
      // gives null.
      assertEquals("default", ((Env) templates.getResource("nothing", true)).getString("kind"));
      assertNull(templates.getResource("nothing", false));

      JMenu menu = service.getMenuByParentID("win");
      assertEquals("Edit", menu.getText());
      // winmenu refs edit, so the menu has edit's three children: an item, a separator and the
      // "more" submenu.
      assertEquals(3, menu.getItemCount());
      assertEquals("copy", menu.getItem(0).getActionCommand());
      // The env under win refs dnd, so it resolves to size 2.
      assertEquals("2", service.getEnvByParentID("env", "win").getString("size"));
      // Only menus with their own id are listed; the ref inside top has none.
      assertEquals(Arrays.asList("edit", "more", "top", "winmenu"), sorted(templates.getTemplateIds(TagData.MenuBuilder.class)));
      // a nested ref is built from its template too
      JMenu edit = (JMenu) ((JMenu) templates.getResource("top", false)).getItem(0);
      assertEquals("Edit", edit.getText());
      assertEquals(3, edit.getItemCount());
      assertEquals("red", ((Env) templates.getResource("outer", false)).getString("nested.color"));
      // without a registered resource there is no Env, as there is no menu
      ResourceService.create();
      // After create the service has no template resource, so the lookup gives null.
      assertNull(ResourceService.getInstance().getEnvByParentID("env", "win"));

      // another object of the class works on the same templates
      new TemplateResource().flush();
      // Flushing through a new TemplateResource empties the templates held by the instance from
      // getInstance.
      assertTrue(templates.keySet().isEmpty());
      assertNull(templates.getResolvedTagData("dnd", false));
   }

   static java.util.List<String> sorted(String[] a) {
      java.util.List<String> l = Arrays.asList(a);
      java.util.Collections.sort(l);
      return l;
   }

   @Test
   public void repositoryObjectsShareTheRepository() {
      Repository.getInstance().setResource("t", new TagData("env", "t", new Env(), new TagData.EnvBuilder()));
      // Each new Repository object sees the entry set through getInstance.
      assertEquals(1, new Repository().keySet().size());
      assertEquals(1, new Repository().values().size());
      new Repository().flush();
      assertNull(Repository.getInstance().getResource("t", false));
   }
}
