/*
 * Unit tests for the value classes (doubles, stepped doubles, enums and bit integers) and their
 * constraints. They cover parsing constraint strings, legality checks and defaults, cloning,
 * writing constraints as XML, loading them back by id through a started ConfigManager, and the
 * text printed by two main methods. The loading test needs init, startup and waitUntilReady to
 * finish before any value is created by constraint id.
 */
package no.dravivio.common.val;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.config.ContId;
import no.dravivio.common.config.FileConfigSource;

import org.junit.Test;

public class ValueTest {

  @Test
  public void doubleConstraintsAndValues() {
    // Elements are separated by "|": a single value 1, the closed range 3..7, "..0" open below and
    // "9.." open above.
    AxxDoubleConstraint con = AxxDoubleConstraint.create("1|3..7|..0|9..", "d");
    // Traced: 6.5 falls in 3..7, -100 and 0 in ..0, and 1e12 in 9...
    for (double ok : new double[] { 1, 3, 6.5, 7, -100, 0, 9, 1e12 }) {
      assertTrue(ok + "", con.isLegal(ok));
    }
    // Each lies in a gap: 0.5 between ..0 and 1, 2 between 1 and 3, 8 between 7 and 9..
    for (double bad : new double[] { 2, 0.5, 8 }) {
      assertFalse(bad + "", con.isLegal(bad));
    }
    // The open ends make the overall bounds the class's MIN and MAX.
    assertEquals(AxxDoubleConstraint.MIN, con.getMinValue(), 0);
    assertEquals(AxxDoubleConstraint.MAX, con.getMaxValue(), 0);

    // elements closer than 1 are both kept, and the largest maximum is found
    AxxDoubleConstraint close = new AxxDoubleConstraint();
    close.addRange(1.0, 9.0);
    close.addRange(1.5, 2.0);
    assertEquals(2, Arrays.asList(close.values.toArray()).size());
    assertEquals(9.0, close.getMaxValue(), 0);

    AxxDouble d = AxxDouble.create(5, "3..7", null);
    assertEquals(5.0, d.doubleValue(), 0);
    assertTrue(d.compareTo(new AxxDouble(6)) < 0);
    // new String gives a distinct instance, so equality must compare the second argument by
    // content.
    assertEquals(new AxxDouble(2.5, "x"), new AxxDouble(2.5, new String("x")));
    // createValue parses the string into a value with the same number.
    assertEquals(new AxxDouble(4), d.createValue("4"));

    // an illegal value is replaced by the default, which keeps its fraction
    AxxDoubleConstraint withDefault = AxxDoubleConstraint.create("1..5", null);
    withDefault.setDefaultValue(new AxxDouble(2.75));
    AxxDouble nine = new AxxDouble(9);
    nine.setConstraint(withDefault);
    assertEquals(2.75, nine.doubleValue(), 0);

    // without a value, the constraint's legal default
    AxxDoubleConstraint mtu = AxxDoubleConstraint.create("576..1500|9000", null);
    mtu.setDefaultValue(new AxxDouble(1500));
    assertEquals(1500.0, ((AxxDouble) mtu.createValue(null)).doubleValue(), 0);
  }

  @Test
  public void stepConstraint() {
    AxxDoubleStepConstraint step = new AxxDoubleStepConstraint("s");
    // The parser instance fills the constraint passed in: the range string first, then the step as
    // text.
    new AxxDoubleStepConstraint("parser").parseDoubleConstraint(step, "0..1000000", "0.01");
    assertEquals(0.01, step.getStepSize(), 0);
    // 0.57 is 57 steps of 0.01, while 0.575 is 57.5 steps and so not a multiple.
    assertTrue(step.isLegal(0.57));
    assertFalse(step.isLegal(0.575));
    // 300000 is 30,000,000 steps and stays legal within 0..1000000.
    assertTrue(step.isLegal(300000));
    step.setDefaultValue(new AxxDouble(2.75));
    assertEquals(2.75, step.getLegalValue(9), 0);
  }

  @Test
  public void enumConstraintsAndValues() {
    // Each element is a label with an optional value in (), description in [] and id in {}; C and
    // D carry no number and take 6 and 7, right after B(5).
    AxxEnumConstraint con = AxxEnumConstraint.create("A|B(5)[bee]{b}|C|D{d1}|E(2000000000)|F(-2000000000)", "letters");
    // Labels come back ordered by value, so F at -2000000000 comes first and E at 2000000000 last.
    assertEquals(Arrays.asList("F", "A", "B", "C", "D", "E"), Arrays.asList(con.getLabels()));
    assertEquals("b", con.getId(5));
    assertEquals("bee", con.getDescription(5));
    assertEquals("d1", con.getId(7));
    assertEquals(6, con.getValue("C"));
    con.setWarning(6, "odd");
    con.setValid(7, false);
    // A warning leaves the value valid, while a value absent from the constraint, such as 99, is
    // not valid.
    assertTrue(con.isValid(6) && con.isWarning(6));
    assertFalse(con.isValid(7));
    assertFalse(con.isValid(99));
    AxxEnumConstraint copy = (AxxEnumConstraint) con.clone();
    copy.setValid(6, true);
    // The clone is independent: setValid on the copy clears only the copy's warning.
    assertTrue(con.isWarning(6));
    assertFalse(copy.isWarning(6));

    AxxEnum e = new AxxEnum(5, con);
    assertEquals("B", e.getLabel());
    assertEquals("b", e.getId());
    assertEquals("B(5)", e.toString());
    // createValue accepts either the label "B" or the id "b".
    assertEquals(e, e.createValue("B"));
    assertEquals(e, e.createValue("b"));
    // the same value and constraint without the id is equal both ways
    AxxEnumConstraint named = new AxxEnumConstraint("named");
    AxxEnum loose = new AxxEnum(5);
    loose.setConstraint(named);
    assertEquals(new AxxEnum(5, named), loose);
    assertEquals(loose, new AxxEnum(5, named));
    // createValue(int) keeps the constraint, so the label shows in the text.
    assertEquals("B(5)", e.createValue(5).toString());
    assertTrue(e.compareTo(new AxxEnum(6, con)) < 0);
  }

  @Test
  public void bitIntegerConstraintsAndValues() {
    AxxBitIntegerConstraint con = new AxxBitIntegerConstraint("bits");
    con.addValue(0, "A");
    con.addValue(1, "B");
    con.addValue(2, "C");
    con.addValue(31, "Top");
    // a cycle of three include rules, through bit 31
    con.addIncludeRule(0, 1);
    con.addIncludeRule(1, 31);
    con.addIncludeRule(31, 0);
    con.addExcludeRule(0, 2);
    // Arguments are masks: 2 is bit 1, included by bit 0 (mask 1).
    assertTrue(con.isIncludedBy(2, 1));
    assertTrue(con.isExcludedBy(4, 1));
    // The exclude rule runs one way only: bit 2 does not exclude bit 0.
    assertFalse(con.isExcludedBy(1, 4));
    // For bit 0 the affected masks are those of the include cycle: 1, 2 and 1L << 31; they are
    // sorted because the array order is not asserted.
    assertEquals(Arrays.asList(1L, 2L, 1L << 31), sorted(con.getExclusionAffectedBits(1, null)));
    assertEquals(1L << 31, con.getBitValue("Top"));

    AxxBitInteger v = (AxxBitInteger) new AxxBitInteger(0, con).createValue("A,C,Top");
    // A (1) + C (4) = 5, plus 2^31 for Top; the long shift keeps bit 31 positive.
    assertEquals(5L + (1L << 31), v.value());
    assertEquals("A,C,Top", v.toString());
    // 5 is bits 0 and 2, so "A,C".
    assertEquals("A,C", v.createValue(5).toString());
    assertTrue(v.compareTo(new AxxBitInteger(5)) > 0);
  }

  /**
   * A TreeSet orders the masks and drops duplicates, so the comparison ignores the order and
   * repeats in the array.
   */
  static java.util.List<Long> sorted(long[] bits) {
    java.util.TreeSet<Long> set = new java.util.TreeSet<Long>();
    for (long b : bits) {
      set.add(b);
    }
    return new java.util.ArrayList<Long>(set);
  }

  @Test
  public void constraintsByIdThroughTheRunningProgram() throws Exception {
    AxxEnumConstraint parent = AxxEnumConstraint.create("Zero|One", "parent");
    AxxEnumConstraint child = new AxxEnumConstraint("child");
    child.addValue(1, "Uno", null, "u", true, null);
    child.addValue(2, "Dos", null);
    child.setWarning(2, "rare");
    child.setDefaultValue(new AxxEnum(2));
    // Parent ids let the loaded child also show the parent's labels, as getLabel(0) returning
    // "Zero" shows below.
    child.setParentIds(new java.util.HashSet<String>(Arrays.asList("parent")));
    AxxDoubleStepConstraint step = new AxxDoubleStepConstraint("step", false);
    // Legal: 2 and above, -5 and below, or exactly 0, with step 0.5; the false above makes the
    // step size not mandatory.
    step.parseDoubleConstraint(step, "2..|..-5|0", "0.5");
    step.setDefaultValue(new AxxDouble(2.5));
    AxxBitIntegerConstraint bits = new AxxBitIntegerConstraint("bits");
    bits.addValue(0, "A", "first");
    bits.addValue(2, "C");
    bits.setEnabled(2, false);
    bits.addExcludeRule(0, 2);

    StringWriter sw = new StringWriter();
    ConstraintXmlWriter w = new ConstraintXmlWriter(sw, "DEFAULT");
    // The parent is rebuilt with id "parent" to match the child's parent ids.
    for (AxxValueConstraint c : new AxxValueConstraint[] { copyWithId(parent, "parent"), child, step, bits }) {
      c.accept(w);
    }
    // Closing completes the XML before the buffer is read.
    w.close();
    File root = Files.createTempDirectory("constraints").toFile();
    write(root, "DEFAULT.constraints.xml", sw.toString());
    // The second container differs only in the label "Dos" becoming "Deux", so the lookups below
    // can tell which one was used.
    write(root, "other.constraints.xml", sw.toString().replace("\"Dos\"", "\"Deux\""));
    // Config.RootDir ends in a separator so the file names can be appended to it.
    File services = write(root, "services.xml", "<application><profile name=\"val\">"
        + "<service name=\"ConfigManager\" class=\"" + ConfigManagerImpl.class.getName() + "\">"
        + "<property name=\"Config.RootDir\" value=\"" + root.getPath() + "/\"/></service></profile></application>");
    ServiceStarter starter = ServiceStarter.create(services.getPath(), "val");
    starter.init(null);
    starter.startup();
    starter.waitUntilReady();

    // With a null container the lookup uses DEFAULT; with no value given, the constraint's default
    // 2 ("Dos") is used.
    AxxEnum e = new AxxEnum("child", null);
    assertEquals(2, e.value());
    assertEquals("Dos", e.getLabel());
    AxxEnumConstraint loaded = (AxxEnumConstraint) e.getConstraint();
    assertTrue(loaded.isWarning(2));
    assertEquals("Zero", loaded.getLabel(0));
    assertEquals("u", loaded.getId(1));
    assertEquals("Deux", new AxxEnum("child", new ContId("other")).getLabel());
    // createValue keeps the "other" container, so label 2 stays "Deux".
    assertEquals("Deux", ((AxxEnum) new AxxEnum("child", new ContId("other")).createValue(2)).getLabel());

    AxxDouble d = new AxxDouble("step");
    assertEquals(2.5, d.doubleValue(), 0);
    AxxDoubleStepConstraint s = (AxxDoubleStepConstraint) d.getConstraint();
    // Traced: 3.5 is in 2.. and a multiple of 0.5, 0 is the single value, 3.25 is off the step and
    // 1 lies in no range.
    assertTrue(s.isLegal(3.5) && s.isLegal(0) && !s.isLegal(3.25) && !s.isLegal(1));
    assertFalse(s.isMantadoryStepSize());

    AxxBitInteger b = new AxxBitInteger("bits");
    assertEquals(1, b.byteValue().length);
    b.setBitPos(2);
    // Bit 2 is C, which setEnabled(false) does not stop from being set or printed.
    assertEquals("C", b.toString());
    AxxBitIntegerConstraint bc = (AxxBitIntegerConstraint) b.getConstraint();
    assertTrue(bc.isEnabled(1) && !bc.isEnabled(2));
    assertTrue(bc.isExcludedBy(4, 1));

    ConfigContainerImpl shipped = new ConstraintRepositoryImpl();
    // The shipped constraints file is found by a path relative to the working directory.
    shipped.setSource(new FileConfigSource(new File("../../res/config/DEFAULT.constraints.xml"), null));
    shipped.setLoader(new ConstraintLoader());
    assertEquals("Unlocked", ((AxxEnumConstraint) shipped.get("AdminState")).getLabel(1));
  }

  /**
   * Builds an enum constraint with the given id that holds every entry of the source constraint.
   */
  static AxxEnumConstraint copyWithId(AxxEnumConstraint con, String id) {
    AxxEnumConstraint copy = new AxxEnumConstraint(id);
    for (AxxEnumConstraint.EnumEntry entry : con.getEntries()) {
      copy.addEntry(entry);
    }
    return copy;
  }

  @Test
  public void theMainsPrint() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try {
      AxxBitInteger.main(new String[0]);
      AxxDoubleConstraint.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // The first line comes from AxxBitInteger.main and the rest from AxxDoubleConstraint.main;
    // only the first five lines are checked.
    String[] lines = buf.toString().split("\n");
    assertEquals("(no constraint) - value: (33,-75,99,0)", lines[0]);
    assertEquals("2.0", lines[1]);
    assertEquals("<constraints name=\"test\">", lines[2]);
    assertEquals(" <double>", lines[3]);
    assertEquals("  <single value=\"2.0\"/>", lines[4]);
  }
}
