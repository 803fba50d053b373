/*
 * Parses a constraints XML source and adds one constraint to the container for each root child
 * whose tag is enum, double or bitinteger, keyed by its id attribute. load picks a builder by tag
 * name; each builder reads its child elements and optional default, and load then sets the
 * description and the container id on the result. Other tags are skipped. attr turns an absent
 * attribute into null, so optional fields stay unset rather than empty.
 */
package no.dravivio.common.val;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigLoader;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ContId;

import org.w3c.dom.Element;

import static no.dravivio.common.config.ConfigTypeLoader.children;
import static no.dravivio.common.config.ConfigTypeLoader.parse;

/**
 * Loads a constraints file, in the form that {@link ConstraintXmlWriter} writes, into a
 * container of the type "constraints". Each constraint gets the container's id as its container
 * id.
 */
public class ConstraintLoader implements ConfigLoader {

  public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
    Element root = parse(source);
    // A source that parses to no root leaves the container unchanged.
    if (root == null) {
      return;
    }
    // One ContId, built from the container's own id, is shared by every constraint loaded in this
    // call.
    ContId contId = new ContId(cont.getId().getId());
    for (Element e : children(root, null)) {
      AxxValueConstraint con = null;
      // An element with no id attribute gets null here, and that null is passed to the constructor
      // and to add.
      String id = attr(e, "id");
      if (e.getTagName().equals("enum")) {
        con = enumConstraint(e, id);
      } else if (e.getTagName().equals("double")) {
        con = doubleConstraint(e, id);
      } else if (e.getTagName().equals("bitinteger")) {
        con = bitIntegerConstraint(e, id);
      }
      // con stays null for an unknown tag, so such elements add nothing.
      if (con != null) {
        con.setDescription(attr(e, "description"));
        con.setContainerId(contId);
        cont.add(id, con);
      }
    }
  }

  private static AxxEnumConstraint enumConstraint(Element e, String id) {
    AxxEnumConstraint con = new AxxEnumConstraint(id);
    for (Element x : children(e, "entry")) {
      // The fifth argument is false only when state is "2"; a missing state makes getAttribute
      // return "", which gives true. A missing value attribute makes parseInt throw.
      con.addValue(Integer.parseInt(x.getAttribute("value")), attr(x, "label"), attr(x, "description"), attr(x, "id"),
          !"2".equals(x.getAttribute("state")), attr(x, "problem"));
      // State "1" also records the problem text as a warning on that value.
      if ("1".equals(x.getAttribute("state"))) {
        con.setWarning(Integer.parseInt(x.getAttribute("value")), attr(x, "problem"));
      }
    }
    if (e.hasAttribute("default")) {
      con.setDefaultValue(new AxxEnum(Integer.parseInt(e.getAttribute("default"))));
    }
    if (e.hasAttribute("parents")) {
      // The list is split on commas without trimming, and LinkedHashSet keeps the first order and
      // drops repeats: "p1,p2,p1" gives [p1, p2].
      con.setParentIds(new LinkedHashSet<String>(Arrays.asList(e.getAttribute("parents").split(","))));
    }
    return con;
  }

  private static AxxDoubleConstraint doubleConstraint(Element e, String id) {
    AxxDoubleConstraint con = new AxxDoubleConstraint(id);
    if (e.hasAttribute("step")) {
      // The step attribute picks the step subclass; mandatory is true unless the attribute is
      // exactly "false".
      AxxDoubleStepConstraint step = new AxxDoubleStepConstraint(id, !"false".equals(e.getAttribute("mandatory")));
      step.setStepSize(Double.parseDouble(e.getAttribute("step")));
      con = step;
    }
    for (Element x : children(e, null)) {
      if (x.getTagName().equals("single")) {
        // Single values go straight into the values list, not through addRange.
        con.values.add(con.new Single(Double.parseDouble(x.getAttribute("value"))));
      } else if (x.getTagName().equals("range")) {
        // A missing bound becomes MIN or MAX, which the writer leaves out: range start="3.0" alone
        // gives 3.0 to MAX.
        con.addRange(x.hasAttribute("start") ? Double.parseDouble(x.getAttribute("start")) : AxxDoubleConstraint.MIN,
            x.hasAttribute("end") ? Double.parseDouble(x.getAttribute("end")) : AxxDoubleConstraint.MAX);
      }
    }
    if (e.hasAttribute("default")) {
      con.setDefaultValue(new AxxDouble(Double.parseDouble(e.getAttribute("default"))));
    }
    return con;
  }

  private static AxxBitIntegerConstraint bitIntegerConstraint(Element e, String id) {
    AxxBitIntegerConstraint con = new AxxBitIntegerConstraint(id);
    // Masks of disabled bits: pos 3 gives 1L << 3 = 8.
    java.util.Set<Long> disabled = new java.util.HashSet<Long>();
    for (Element x : children(e, "bit")) {
      int pos = Integer.parseInt(x.getAttribute("pos"));
      con.addValue(pos, attr(x, "label"), attr(x, "description"));
      if ("false".equals(x.getAttribute("enabled"))) {
        disabled.add(1L << pos);
      }
    }
    // setEnabled counts the entries from 1 in ascending bit order
    int index = 1;
    for (AxxBitIntegerConstraint.BitDescription b : con.getEntries()) {
      // Each entry's flag is looked up by its bitval, so the order of bit elements in the file
      // does not matter.
      con.setEnabled(index++, !disabled.contains(b.bitval));
    }
    for (Element x : children(e, "exclude")) {
      // Rules are added only after every bit exists; both attributes are bit positions, as the
      // writer derives them with numberOfTrailingZeros.
      con.addExcludeRule(Integer.parseInt(x.getAttribute("bit")), Integer.parseInt(x.getAttribute("excluded")));
    }
    for (Element x : children(e, "include")) {
      con.addIncludeRule(Integer.parseInt(x.getAttribute("bit")), Integer.parseInt(x.getAttribute("included")));
    }
    if (e.hasAttribute("default")) {
      con.setDefaultValue(new AxxBitInteger(Long.parseLong(e.getAttribute("default"))));
    }
    return con;
  }

  private static String attr(Element e, String name) {
    // DOM getAttribute returns "" for an absent attribute; this returns null instead.
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }
}
