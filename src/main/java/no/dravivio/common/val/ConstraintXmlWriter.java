package no.dravivio.common.val;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes constraints as the XML that {@link ConstraintLoader} reads:
 * 
 * <pre>
 * &lt;constraints name="..."&gt;
 *   &lt;enum id="c1" description=".." default="5" parents="p1,p2"&gt;
 *     &lt;entry value="5" label="B" description=".." id="b" state="0" problem=".."/&gt;
 *   &lt;/enum&gt;
 *   &lt;double id="d1" default="2.75" step="0.25" mandatory="true"&gt;
 *     &lt;single value="1.0"/&gt;&lt;range start="3.0" end="7.0"/&gt;
 *   &lt;/double&gt;
 *   &lt;bitinteger id="b1"&gt;
 *     &lt;bit pos="0" label="A" description=".." enabled="true"/&gt;
 *     &lt;exclude bit="0" excluded="1"/&gt;&lt;include bit="0" included="2"/&gt;
 *   &lt;/bitinteger&gt;
 * &lt;/constraints&gt;
 * </pre>
 * 
 * Optional attributes are left out when they have no value; a range leaves out an open bound and a
 * double constraint has step and mandatory only when it is an {@link AxxDoubleStepConstraint}.
 */
public class ConstraintXmlWriter implements IAxxValueConstraintVisitor {

  private PrintWriter out;

  public ConstraintXmlWriter(Writer writer, String name) {
    out = new PrintWriter(writer);
    out.println("<constraints" + attr("name", name) + ">");
  }

  public void visit(AxxDoubleConstraint con) {
    AxxDouble def = (AxxDouble) con.getDefaultValue();
    out.print(" <double" + head(con) + attr("default", def == null ? null : String.valueOf(def.doubleValue())));
    if (con instanceof AxxDoubleStepConstraint) {
      AxxDoubleStepConstraint step = (AxxDoubleStepConstraint) con;
      out.print(attr("step", String.valueOf(step.getStepSize())) + attr("mandatory", String.valueOf(step.isMantadoryStepSize())));
    }
    out.println(">");
    for (Iterator i = con.getElements(); i.hasNext();) {
      AxxDoubleConstraint.DoubleConElt elt = (AxxDoubleConstraint.DoubleConElt) i.next();
      if (elt instanceof AxxDoubleConstraint.Single) {
        out.println("  <single" + attr("value", String.valueOf(elt.min())) + "/>");
      } else {
        out.println("  <range" + attr("start", elt.min() == AxxDoubleConstraint.MIN ? null : String.valueOf(elt.min()))
            + attr("end", elt.max() == AxxDoubleConstraint.MAX ? null : String.valueOf(elt.max())) + "/>");
      }
    }
    out.println(" </double>");
  }

  public void visit(AxxEnumConstraint con) {
    AxxEnum def = (AxxEnum) con.getDefaultValue();
    out.println(" <enum" + head(con) + attr("default", def == null ? null : String.valueOf(def.value()))
        + attr("parents", con.getParentIds().isEmpty() ? null : String.join(",", con.getParentIds())) + ">");
    for (AxxEnumConstraint.EnumEntry e : con.getEntries()) {
      out.println("  <entry" + attr("value", String.valueOf(e.value)) + attr("label", e.label) + attr("description", e.description)
          + attr("id", e.id) + attr("state", String.valueOf(e.state)) + attr("problem", e.problemDescription) + "/>");
    }
    out.println(" </enum>");
  }

  public void visit(AxxBitIntegerConstraint con) {
    AxxBitInteger def = (AxxBitInteger) con.getDefaultValue();
    out.println(" <bitinteger" + head(con) + attr("default", def == null ? null : String.valueOf(def.value())) + ">");
    StringBuilder rules = new StringBuilder();
    for (AxxBitIntegerConstraint.BitDescription b : con.getEntries()) {
      int pos = Long.numberOfTrailingZeros(b.bitval);
      out.println("  <bit" + attr("pos", String.valueOf(pos)) + attr("label", b.label) + attr("description", b.description)
          + attr("enabled", String.valueOf(b.enabled)) + "/>");
      rules.append(rules(pos, "exclude", "excluded", b.excludedBits)).append(rules(pos, "include", "included", b.includedBits));
    }
    out.print(rules);
    out.println(" </bitinteger>");
  }

  /**
   * Ends the document and flushes it to the writer.
   */
  public void close() {
    out.println("</constraints>");
    out.flush();
  }

  private static String rules(int pos, String tag, String name, long[] bits) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; bits != null && i < bits.length; i++) {
      sb.append("  <").append(tag).append(attr("bit", String.valueOf(pos)))
          .append(attr(name, String.valueOf(Long.numberOfTrailingZeros(bits[i])))).append("/>\n");
    }
    return sb.toString();
  }

  private static String head(AxxValueConstraint con) {
    return attr("id", con.getConstraintId()) + attr("description", con.getDescription());
  }

  private static String attr(String name, String value) {
    if (value == null) {
      return "";
    }
    return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
  }
}
