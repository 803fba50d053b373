/*
 * Evaluates expression trees built from Variable, literal and operator nodes against a map of
 * variable values, and checks the two text forms that visitors produce from the same trees. Each
 * operator node is given child nodes and asked to evaluate with the map; ExpPrinter and
 * ExpressionWriter are passed to accept and read back through toString, and an anonymous
 * TraversingVisitor shows that a walk reaches every Variable.
 */
package no.dravivio.common.expr;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.val.AxxDouble;
import no.dravivio.common.val.AxxEnum;

import org.junit.Test;

public class ExpressionTest {

	static Variable v(String name) {
		return new Variable(name);
	}

	static IntVal i(int n) {
		return new IntVal(n);
	}

	@Test
	public void evaluatesOperatorsAgainstVariables() {
		// Values of several types: Integer, Double, String, an AxxEnum whose value 1 is the label
		// Unlocked, and an AxxDouble.
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("a", 7);
		vars.put("d", 2.5);
		vars.put("s", "x");
		vars.put("state", AxxEnum.create(1, "Locked|Unlocked", null));
		vars.put("level", new AxxDouble(2.5));
		// Integer with Integer stays an Integer: 7 + 2 gives 9, not 9.0.
		assertEquals(9, new Add(v("a"), i(2)).evaluate(vars));
		assertEquals(5, new Sub(v("a"), i(2)).evaluate(vars));
		assertEquals(5.0, new Mul(v("d"), i(2)).evaluate(vars));
		// Integer division truncates: 7 / 2 gives 3.
		assertEquals(3, new Div(v("a"), i(2)).evaluate(vars));
		// a Double right operand keeps its fraction
		assertEquals(7.5, new Add(v("a"), new DoubleVal(0.5)).evaluate(vars));
		assertEquals(6.5, new Sub(v("a"), new DoubleVal(0.5)).evaluate(vars));
		assertEquals(3.5, new Mul(v("a"), new DoubleVal(0.5)).evaluate(vars));
		assertEquals(2.8, new Div(v("a"), new DoubleVal(2.5)).evaluate(vars));
		assertEquals("xy", new Add(v("s"), new StringVal("y")).evaluate(vars));
		assertEquals(true, new Equal(v("a"), i(7)).evaluate(vars));
		// An Integer variable equals a Long literal of the same value.
		assertEquals(true, new Equal(v("a"), new LongVal(7L)).evaluate(vars));
		assertEquals(true, new In(v("a"), Arrays.asList(new LongVal(7L))).evaluate(vars));
		// Long plus Integer yields a Long, 8L.
		assertEquals(8L, new Add(new LongVal(7L), i(1)).evaluate(vars));
		assertEquals(true, new NotEqual(v("a"), i(8)).evaluate(vars));
		assertEquals(true, new Greater(v("a"), new DoubleVal(6.5)).evaluate(vars));
		assertEquals(true, new GreaterOrEq(v("a"), i(7)).evaluate(vars));
		assertEquals(false, new Less(v("a"), i(7)).evaluate(vars));
		// Strings compare by value, so "x" <= "x" holds.
		assertEquals(true, new LessOrEq(v("s"), new StringVal("x")).evaluate(vars));
		assertEquals(true, new In(v("a"), Arrays.asList(i(1), i(7))).evaluate(vars));
		assertEquals(true, new Exist(v("a")).evaluate(vars));
		assertEquals(false, new Exist(v("none")).evaluate(vars));
		// An absent variable equals Null, while Exist reports false for it.
		assertEquals(true, new Equal(v("none"), new Null()).evaluate(vars));
		assertEquals(true, new Or(new BoolVal(false), new Not(new BoolVal(false))).evaluate(vars));
		assertEquals(false, new And(new BoolVal(true), new BoolVal(false)).evaluate(vars));
		// the right side takes the left value's type
		assertEquals(true, new Equal(v("state"), new StringVal("Unlocked")).evaluate(vars));
		// The enum matches both its label and its index 1, but not the other label.
		assertEquals(true, new Equal(v("state"), i(1)).evaluate(vars));
		assertEquals(false, new Equal(v("state"), new StringVal("Locked")).evaluate(vars));
		assertEquals(true, new Equal(v("level"), new DoubleVal(2.5)).evaluate(vars));
		// An AxxDouble of 2.5 compares as a number against the integer literal 2.
		assertEquals(true, new Greater(v("level"), i(2)).evaluate(vars));
	}

	@Test
	public void notTakesAnyTrueBoolean() {
		// A Boolean object made apart from Boolean.TRUE is still negated; no variable is read, so
		// a null map is passed.
		assertEquals(Boolean.FALSE, new Not(new BoolVal(new Boolean(true))).evaluate(null));
	}

	@Test
	public void printsTreesAsDebugTextAndWhereClauses() {
		Expression tree = new And(new Mul(new Add(v("a"), v("b")), v("c")),
				new Or(new In(v("x"), Arrays.asList(i(1), new StringVal("t"))), new Not(new Exist(v("y")))));
		ExpPrinter p = new ExpPrinter();
		// ExpPrinter pads each token with spaces and wraps every operation that is an operand of
		// another in parentheses.
		new Mul(new Add(v("a"), v("b")), v("c")).accept(p);
		assertEquals(" ( a + b )  * c", p.toString());
		// The printer appends to its text, so reset clears it before the next tree.
		p.reset();
		tree.accept(p);
		assertEquals(" (  ( a + b )  * c )  and  ( x in (1, 't') or !exists y ) ", p.toString());

		ExpressionWriter w = new ExpressionWriter();
		tree.accept(w);
		// ExpressionWriter adds parentheses only where precedence needs them: around a + b under
		// *, and around the OR under AND.
		assertEquals("(a + b) * c AND (x IN (1, 't') OR NOT EXISTS y)", w.toString());
		w = new ExpressionWriter();
		new Not(new And(new Equal(v("a"), new StringVal("it's")), new Div(v("b"), new Mul(v("c"), v("d"))))).accept(w);
		// A quote inside a string is doubled, and the product on the right of a division keeps its
		// parentheses.
		assertEquals("NOT (a='it''s' AND b / (c * d))", w.toString());
		w = new ExpressionWriter();
		new And(new Equal(v("a"), new LongVal(3L)), new LessOrEq(v("b"), new Null())).accept(w);
		assertEquals("a=3 AND b<=NULL", w.toString());
		w = new ExpressionWriter();
		new And(new Equal(v("up"), new BoolVal(true)), new Exist(v("port"))).accept(w);
		assertEquals("up=true AND EXISTS port", w.toString());
	}

	@Test
	public void traversingVisitorWalksTheWholeTree() {
		final StringBuilder names = new StringBuilder();
		new Or(new Equal(v("a"), i(1)), new In(v("b"), Arrays.asList(v("c"), new StringVal("x"), v("d")))).accept(new TraversingVisitor() {
			public void visit(Variable elt) {
				names.append(elt.getName());
			}
		});
		// Variables inside the In list are reached in order after a, while the StringVal is passed
		// over.
		assertEquals("abcd", names.toString());
	}
}
