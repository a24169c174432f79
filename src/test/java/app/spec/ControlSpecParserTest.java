/*
 * Tests ControlSpecParser by parsing XML control specs and checking what each element leaves on
 * the resulting ControlSpec, the names the fragment parsers return, and that malformed specs
 * throw. The first test drives one document through every element kind, and the third loops over
 * bad inputs.
 */
package app.spec;

import static org.junit.jupiter.api.Assertions.*;

import fenrevel.BasicFilter;
import org.junit.jupiter.api.Test;

public class ControlSpecParserTest
{
  @Test
  public void everyElementReachesTheSpec() throws Exception
  {
    // One spec holds every element: the ColorSpec carries two option children, FilterGroupSpec g1
    // has one FilterDef plus image settings, and g2 has neither.
    ControlSpec spec = new ControlSpecParser().parse("<ControlSpec><HierarchySpec name='region'/>"
      + "<SizeSpec name='sales'/><CelltextSpec name='title'/><FilterSpec value='x'/>"
      + "<ColorSpec attribute='profit' color_method='NodeColorRange' color_points='ff0000,00ff00'>"
      + "<option invert='true' stdev='TRUE'/><option relative='true'/></ColorSpec>"
      + "<FilterGroupSpec name='g1' type='indicator' multiSelectOp='AND' item='sa;indicator2'>"
      + "<FilterDef attribute='price' operation='LT' invert='true'><param value='5'/></FilterDef>"
      + "<image_location value='BL'/><image_path value='img/dot.gif'/></FilterGroupSpec>"
      + "<FilterGroupSpec name='g2' item='sa;filter1'/></ControlSpec>");
    assertEquals("region", spec.getGroupName());
    assertEquals("sales", spec.getSizeOption().toString());
    assertEquals("title", spec.getCelltextOption().toString());
    // The FilterSpec comes back as the first key-value pair, under the key "filter".
    KeyValue kv = (KeyValue)spec.getKeyValues().get(0);
    assertEquals("filter=x", kv.getKey() + "=" + kv.getValue());

    ColorOptions colors = spec.getColorOptions();
    // color_range is never given, so it reads back as null.
    assertEquals("profit NodeColorRange ff0000,00ff00 null", colors.getAttribute() + " " + colors.getColorMethod() + " "
                 + colors.getColorPoints() + " " + colors.getColorRange());
    assertTrue(colors.hasOption("invert") && colors.hasOption("relative"));
    // stdev='TRUE' is expected not to count as set while invert='true' does, so only lowercase
    // true turns an option on.
    assertFalse(colors.hasOption("stdev"));

    NamedEntry indicator = (NamedEntry)spec.getNamedEntries().get(0);
    // image_location BL reads back as 4, the numbering SetIndicatorMessage uses (1=TL 2=TR 3=CT
    // 4=BL 5=BR); g1 keeps its type as key "indicator".
    assertEquals("indicator g1 sa;indicator2 AND 4 img/dot.gif", indicator.getKey() + " " + indicator.getName() + " "
                 + indicator.getValue() + " " + indicator.getMultiSelectOp() + " " + indicator.getImageLocation() + " "
                 + indicator.getImagePath());
    BasicFilter[] filters = indicator.getFilters();
    assertEquals(1, filters.length);
    // The first compare value is the FilterDef's attribute, not its param value.
    assertEquals("price", filters[0].getCompareValues()[0]);
    // a group without FilterDefs is a filter group whose filters are removed
    NamedEntry removal = (NamedEntry)spec.getNamedEntries().get(1);
    assertEquals("filter", removal.getKey());
    assertNull(removal.getFilters());
  }

  @Test
  public void fragmentsGiveTheirNames() throws Exception
  {
    assertEquals("region", new GroupParser().parse("<HierarchySpec name='region'/>"));
    assertEquals("sales", new SizeParser().parse("<SizeSpec name='sales'/>"));
  }

  @Test
  public void badSpecsAreRejected()
  {
    ControlSpecParser parser = new ControlSpecParser();
    // An unfinished prefix that each bad case completes with its own operation and param.
    String group = "<ControlSpec><FilterGroupSpec name='g'><FilterDef attribute='a' operation='";
    // Passing xml as the assertion message makes a failing case name itself.
    for (String xml : new String[]{"<ControlSpec>", "<HierarchySpec name='x'/>",
                                   group + "GT'><param value='1'/></FilterDef></FilterGroupSpec></ControlSpec>",
                                   group + "LT'><param value='one'/></FilterDef></FilterGroupSpec></ControlSpec>",
                                   group + "RANGE_INCLUSIVE'><param value='1'/></FilterDef></FilterGroupSpec></ControlSpec>",
                                   group + "HAS_TEXT'><param value='(a'/></FilterDef></FilterGroupSpec></ControlSpec>"})
      assertThrows(Exception.class, () -> parser.parse(xml), xml);
  }
}
