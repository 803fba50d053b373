package no.dravivio.common.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilderFactory;

import no.dravivio.common.Env;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tag of a resource template file: its name, id, attributes, child tags and the builder that
 * makes its object. The attribute "ref" names a template whose attributes and children it takes
 * on. A template file holds the tags under any root element:
 * 
 * <pre>
 * &lt;templates&gt;
 *   &lt;menu id="edit" label="Edit"&gt;&lt;item id="copy" label="Copy"/&gt;&lt;separator/&gt;&lt;/menu&gt;
 *   &lt;env id="base" color="red"/&gt;
 *   &lt;env id="dnd" ref="base" size="2"/&gt;
 * &lt;/templates&gt;
 * </pre>
 * 
 * A "menu" tag is built into a JMenu, any other into an Env. A tag without an id gets one that
 * starts with "GeneratedID".
 */
public class TagData implements Cloneable {

   private static int generated = 0;

   private String tag;
   private String id;
   private Env attributes;
   private List children;
   private ResourceBuilder builder;
   /** the resource that load set this tag on, which resolves a nested "ref" */
   private IResource source;

   public TagData(String tag, String id, Env attributes, ResourceBuilder builder) {
      this.tag = tag;
      this.id = id;
      this.attributes = attributes;
      this.builder = builder;
   }

   public String getTag() {
      return tag;
   }

   public String getId() {
      return id;
   }

   public Env getAttributes() {
      return attributes;
   }

   public List getChildren() {
      return children;
   }

   public void setChildren(List children) {
      this.children = children;
   }

   public ResourceBuilder getResourceBuilder() {
      return builder;
   }

   /**
    * @return the first child with that tag name, or null
    */
   public TagData getChildByTag(String tag) {
      for (Iterator i = children == null ? null : children.iterator(); i != null && i.hasNext();) {
         TagData child = (TagData) i.next();
         if (child.tag.equals(tag)) {
            return child;
         }
      }
      return null;
   }

   /**
    * @return a copy with copies of the attributes and of the children
    */
   public Object clone() {
      try {
         TagData copy = (TagData) super.clone();
         copy.attributes = new Env();
         copy.attributes.copy(attributes);
         if (children != null) {
            copy.children = new ArrayList();
            for (Object child : children) {
               copy.children.add(((TagData) child).clone());
            }
         }
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e);
      }
   }

   /**
    * Reads a template file and sets each of its tags, nested ones included, on the resource by
    * id.
    * 
    * @return the top-level tags
    */
   public static List<TagData> load(File file, IResource target) throws Exception {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      return read(root, target);
   }

   private static List<TagData> read(Element parent, IResource target) {
      List<TagData> result = new ArrayList<TagData>();
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
         Node n = nodes.item(i);
         if (n instanceof Element) {
            Element e = (Element) n;
            Env attributes = new Env();
            NamedNodeMap atts = e.getAttributes();
            for (int j = 0; j < atts.getLength(); j++) {
               attributes.set(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
            }
            String id = e.hasAttribute("id") ? e.getAttribute("id") : "GeneratedID" + generated++;
            TagData td = new TagData(e.getTagName(), id, attributes, e.getTagName().equals("menu") ? new MenuBuilder() : new EnvBuilder());
            List<TagData> children = read(e, target);
            if (!children.isEmpty()) {
               td.setChildren(new ArrayList(children));
            }
            target.setResource(id, td);
            td.source = target;
            result.add(td);
         }
      }
      return result;
   }

   /**
    * Builds a child: one with a "ref" from the template it names, through the resource that holds
    * it, as at top level; any other with the given builder.
    */
   static Object build(TagData child, ResourceBuilder builder) {
      if (child.source != null && child.attributes.getString("ref") != null) {
         return child.source.getResource(child.id, false);
      }
      return builder.build(child);
   }

   /**
    * Builds an Env of the attributes, with an Env per child under the child's id.
    */
   public static class EnvBuilder implements ResourceBuilder {
      public Object build(TagData data) {
         Env env = new Env();
         env.copy(data.getAttributes());
         if (data.getChildren() != null) {
            for (Object child : data.getChildren()) {
               TagData c = (TagData) child;
               env.set(c.getId(), TagData.build(c, this));
            }
         }
         return env;
      }
   }

   /**
    * Builds a JMenu labelled by the attribute "label": a child "menu" is a submenu, a child
    * "separator" a separator, any other child an item whose action command is its id.
    */
   public static class MenuBuilder implements ResourceBuilder {
      public Object build(TagData data) {
         JMenu menu = new JMenu(data.getAttributes().getString("label"));
         if (data.getChildren() != null) {
            for (Object child : data.getChildren()) {
               TagData c = (TagData) child;
               if (c.getTag().equals("menu")) {
                  menu.add((JMenu) TagData.build(c, this));
               } else if (c.getTag().equals("separator")) {
                  menu.addSeparator();
               } else {
                  JMenuItem item = new JMenuItem(c.getAttributes().getString("label"));
                  item.setActionCommand(c.getId());
                  menu.add(item);
               }
            }
         }
         return menu;
      }
   }
}
