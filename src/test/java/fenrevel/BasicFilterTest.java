/*
 * Checks each BasicFilter operation against stub nodes and enumeration data built from dynamic
 * proxies. results builds a filter once plain and once negated, and runs each against nodes with
 * the values 1, 2, 3 and none. It writes each outcome as a digit, so "0100 1010" means four plain
 * results and then four negated ones. The last test writes each filter as FilterDef XML from the
 * filter's own text getters, parses it with ControlSpecParser and requires the filters read back
 * to give the same results.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import app.spec.ControlSpecParser;
import app.spec.NamedEntry;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

public class BasicFilterTest
{
  /**
   * The value a stub node returns for an attribute that has no value.
   */
  static final double NONE = Double.NEGATIVE_INFINITY;

  /** A cell whose only attribute is "a", at value index 0, and whose "t" text is text. */
  static NodeInterface node(double a, String text)
  {
    // Every method other than getData, such as getValue, returns a boxed a whatever its arguments;
    // getData returns text only for the tag "t".
    return (NodeInterface)Proxy.newProxyInstance(NodeInterface.class.getClassLoader(), new Class[]{NodeInterface.class},
      (p, m, args) -> m.getName().equals("getData") ? ("t".equals(args[0]) ? text : null) : Double.valueOf(a));
  }

  /** Data where attribute "a" maps the labels x, y, z to 1, 2, 3. */
  static final HCDataInterface DATA = (HCDataInterface)Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
    new Class[]{HCDataInterface.class}, (p, m, args) -> !"a".equals(args[0]) ? null :
      Proxy.newProxyInstance(DataTypeInterface.class.getClassLoader(), new Class[]{DataTypeInterface.class},
        (p2, m2, a2) -> { int i = "xyz".indexOf((String)a2[0]); return i < 0 ? null : Integer.valueOf(i + 1); }));

  /** Results for the node values 1, 2, 3 and no value, without and with negation. */
  static String results(short type, Object value, Object upper)
  {
    StringBuilder sb = new StringBuilder();
    for (boolean neg : new boolean[]{false, true})
    {
      BasicFilter f = new BasicFilter(neg, type, new String[]{"a"}, value, upper);
      f.setEnumerationValues(DATA);
      for (double v : new double[]{1, 2, 3, NONE})
        sb.append(f.applyFilter(node(v, null), new int[]{0}) ? '1' : '0');
      sb.append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void comparisonsKeepMissingValuesOut()
  {
    // Negation turns 1 and 3 on but leaves the missing value off, so a missing value never passes
    // a comparison.
    assertEquals("0100 1010", results(BasicFilter.EQ, Double.valueOf(2), null));
    // The label "z" resolves through DATA to 3.
    assertEquals("0010 1100", results(BasicFilter.EQ, "z", null));
    assertEquals("1000 0110", results(BasicFilter.LT, Double.valueOf(2), null));
    assertEquals("1100 0010", results(BasicFilter.LTE, Double.valueOf(2), null));
    // Only the value 1 counts as true.
    assertEquals("1000 0110", results(BasicFilter.BOOL, null, null));
    // 2 (binary 10) and 3 (binary 11) have the bit 2 set; 1 does not.
    assertEquals("0110 1000", results(BasicFilter.BITTEST, Double.valueOf(2), null));
  }

  @Test
  public void setsMatchNumbersAndEnumerationLabels()
  {
    // 1 matches by number; the null number slot is matched through its label "z", which is 3;
    // negated, only 2 passes.
    assertEquals("1010 0100", results(BasicFilter.SETMEMBER, new Double[]{Double.valueOf(1), null},
                                      new String[]{"1", "z"}));
    // an unmapped label matches nothing
    assertEquals("0000 1110", results(BasicFilter.SETMEMBER, new Double[]{null}, new String[]{"w"}));
  }

  @Test
  public void rangesHonourTheirBounds()
  {
    Double one = Double.valueOf(1), three = Double.valueOf(3);
    // The ranges differ only in whether the bounds 1 and 3 are included.
    assertEquals("0100 1010", results(BasicFilter.RANGE_GT_LT, one, three));
    assertEquals("0110 1000", results(BasicFilter.RANGE_GT_LTE, one, three));
    assertEquals("1100 0010", results(BasicFilter.RANGE_GTE_LT, one, three));
    assertEquals("1110 0000", results(BasicFilter.RANGE_GTE_LTE, one, three));
  }

  @Test
  public void noValueNegatesMissingValuesToo()
  {
    // NO_VALUE is the one operation whose plain form passes the missing value.
    assertEquals("0001 1110", results(BasicFilter.NO_VALUE, null, null));
    // For the text attribute "t" at value index -1, a null text counts as no value.
    BasicFilter f = new BasicFilter(false, BasicFilter.NO_VALUE, new String[]{"t"}, null, null);
    assertTrue(f.applyFilter(node(1, null), new int[]{-1}));
    assertFalse(f.applyFilter(node(1, "x"), new int[]{-1}));
  }

  @Test
  public void unknownAttributesAndBadValues()
  {
    // an unknown value index lets every node pass; an unknown data type none
    assertTrue(new BasicFilter(true, BasicFilter.LT, new String[]{"q"}, Double.valueOf(0), null).applyFilter(node(1, null), new int[]{-1}));
    // "q" has no data type, so the label "x" cannot be resolved and even the negated EQ fails.
    BasicFilter f = new BasicFilter(true, BasicFilter.EQ, new String[]{"q"}, "x", null);
    f.setEnumerationValues(DATA);
    assertFalse(f.applyFilter(node(1, null), new int[]{0}));
    // Without setEnumerationValues, the label value "x" gives a false result for the comparison.
    assertFalse(new BasicFilter(false, BasicFilter.LT, new String[]{"a"}, "x", null).applyFilter(node(1, null), new int[]{0}));
  }

  @Test
  public void textSearchLooksAtEveryAttribute() throws Exception
  {
    // Both terms must match across the attributes: "red" in the text "Big Red" and 2.0 in
    // attribute "a"; the node with 3 lacks the second term.
    BasicFilter f = new BasicFilter(false, BasicFilter.HASTEXT, new String[]{"t", "a"}, TextMatcher.parse("red and 2.0"), null);
    assertTrue(f.applyFilter(node(2, "Big Red"), new int[]{-1, 0}));
    assertFalse(f.applyFilter(node(3, "Big Red"), new int[]{-1, 0}));
    // negated is a plain field, so it can be flipped after the filter is built.
    f.negated = true;
    assertTrue(f.applyFilter(node(3, "Big Red"), new int[]{-1, 0}));
  }

  /** The FilterDef an SAE control writes for a filter reads back as the same filter. */
  @Test
  public void filtersSurviveAControlSpec() throws Exception
  {
    BasicFilter[] filters = {
      new BasicFilter(true, BasicFilter.SETMEMBER, new String[]{"a"}, new Double[]{Double.valueOf(1), null}, new String[]{"1", "z"}),
      new BasicFilter(false, BasicFilter.HASTEXT, new String[]{"t"}, TextMatcher.parse("big or \"dark red\""), null),
      new BasicFilter(false, BasicFilter.EQ, new String[]{"a"}, "y", null),
      new BasicFilter(false, BasicFilter.RANGE_GTE_LT, new String[]{"a"}, Double.valueOf(1), Double.valueOf(3))};
    StringBuilder xml = new StringBuilder("<ControlSpec><FilterGroupSpec name='g' type='filter' multiSelectOp='OR' item='sa;filter1'>");
    for (BasicFilter f : filters)
    {
      // Each FilterDef takes its attribute, operation and invert from the filter; each param is
      // written only when its text is not null.
      xml.append("<FilterDef attribute='" + f.getFirstValueName() + "' operation='" + f.getTypeName()
                 + "' invert='" + f.getNegatedText() + "'>");
      if (f.getValueText() != null) xml.append("<param value='" + f.getValueText() + "' />");
      if (f.getUpperValueText() != null) xml.append("<param value='" + f.getUpperValueText() + "' />");
      xml.append("</FilterDef>");
    }
    NamedEntry entry = (NamedEntry)new ControlSpecParser().parse(xml + "</FilterGroupSpec></ControlSpec>").getNamedEntries().get(0);
    BasicFilter[] read = entry.getFilters();
    assertEquals(filters.length, read.length);
    for (int i = 0; i < read.length; i++)
    {
      filters[i].setEnumerationValues(DATA);
      read[i].setEnumerationValues(DATA);
      for (double v : new double[]{1, 2, 3, NONE})
      {
        // Node 2 carries the phrase "dark red", so the HASTEXT filter passes one node and fails
        // the others.
        NodeInterface n = node(v, v == 2 ? "dark red" : "big");
        // The filters are compared by their results, not their fields.
        assertEquals(filters[i].applyFilter(n, new int[]{0}), read[i].applyFilter(n, new int[]{0}), filters[i] + " at " + v);
      }
    }
  }
}
