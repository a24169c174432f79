/*
 * SAX handler fed one FilterGroupSpec element and its children. The group attributes are captured
 * at its start tag. Each FilterDef gathers its operation and the param values that follow it, and
 * its end tag turns them into a BasicFilter. The FilterDef fields are reused for every FilterDef.
 * getSpec, called once the element has closed, packs the group and its filters into a NamedEntry.
 */
package app.spec;

import fenrevel.BasicFilter;
import fenrevel.TextMatcher;
import java.util.Vector;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**================================================================================================
 * Parses a FilterGroupSpec element and its FilterDef, param, image_location and image_path
 * children into a NamedEntry whose BasicFilters are built from the FilterDefs.
 ================================================================================================**/
public class FilterGroupSpec extends ElementSpec
{
   /** Operation names, indexed by BasicFilter type code. */
   private static final String[] OPERATIONS = {"EQ", "LT", "LTE", null, "BOOL", "SET", "BIT_TEST", "HAS_TEXT",
      "RANGE_EXCLUSIVE", "RANGE_EXCLUSIVE_INCLUSIVE", "RANGE_INCLUSIVE_EXCLUSIVE", "RANGE_INCLUSIVE", "NO_VALUE"};

   /**
    * These are captured from the FilterGroupSpec start tag; each is null when its attribute is
    * absent.
    */
   private String name;
   private String type;
   private String multiSelectOp;
   private String item;
   private Vector filters = new Vector();
   /**
    * Corner 2 is used unless an image_location child replaces it with the corner PositionedSpec
    * derives from the child's value.
    */
   private int imageLocation = 2;
   private String imagePath;

   /** The FilterDef being read. */
   private String attribute;
   private String operation;
   private boolean negated;
   private Vector params = new Vector();

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
      throws SAXException
   {
      if (qName.equals("FilterGroupSpec"))
      {
         name = attrs.getValue("name");
         type = attrs.getValue("type");
         multiSelectOp = attrs.getValue("multiSelectOp");
         item = attrs.getValue("item");
      }
      else if (qName.equals("FilterDef"))
      {
         attribute = attrs.getValue("attribute");
         operation = attrs.getValue("operation");
         negated = "true".equals(attrs.getValue("invert"));
         // Params are cleared here, so each FilterDef sees only the param elements that follow its
         // own start tag.
         params.removeAllElements();
      }
      else if (qName.equals("param"))
      {
         params.addElement(attrs.getValue("value"));
      }
      else if (qName.equals("image_location"))
      {
         imageLocation = new PositionedSpec(null, null, null, null, null, false, null, attrs.getValue("value")).getCorner();
      }
      else if (qName.equals("image_path"))
      {
         imagePath = attrs.getValue("value");
      }
   }

   @Override
   public void endElement(String namespaceURI, String localName, String qName) throws SAXException
   {
      // The filter is built at the end tag, once all its params are in, so the filters stay in
      // document order.
      if (qName.equals("FilterDef")) filters.addElement(buildFilter());
   }

   /** Builds the filter of the FilterDef just read, with its values as the SAE controls make them. */
   private BasicFilter buildFilter() throws SAXException
   {
      // The type code is the index of the matching name in OPERATIONS. A missing or unknown
      // operation leaves code at -1 and stops the parse.
      short code = -1;
      for (short i = 0; i < OPERATIONS.length; i++)
         if (OPERATIONS[i] != null && OPERATIONS[i].equals(operation)) code = i;
      if (code < 0) throw new SAXException("unknown filter operation: " + operation);
      String[] names = {attribute};
      Object value = null, upperValue = null;
      try
      {
         switch (code)
         {
            case BasicFilter.BOOL:
            case BasicFilter.NO_VALUE:
               break;
            case BasicFilter.EQ:
               // EQ keeps a number when the first param parses, for example " 3.5" gives 3.5;
               // otherwise it keeps the raw text, for example "abc".
               value = toNumber(param(0));
               if (value == null) value = param(0);
               break;
            case BasicFilter.SETMEMBER:
            {
               // With limit -1, trailing empty items are kept: "1,b," gives texts {"1","b",""} and
               // numbers {1.0,null,null}, so both arrays stay aligned index by index.
               String[] texts = param(0).split(",", -1);
               Double[] numbers = new Double[texts.length];
               for (int i = 0; i < texts.length; i++) numbers[i] = toNumber(texts[i]);
               value = numbers;
               upperValue = texts;
               break;
            }
            case BasicFilter.HASTEXT:
               value = TextMatcher.parse(param(0).toLowerCase());
               break;
            case BasicFilter.RANGE_GT_LT:
            case BasicFilter.RANGE_GT_LTE:
            case BasicFilter.RANGE_GTE_LT:
            case BasicFilter.RANGE_GTE_LTE:
               // Range operations need two params: the first is the lower bound and the second the
               // upper one.
               upperValue = Double.valueOf(param(1));
               value = Double.valueOf(param(0));
               break;
            default:
               value = Double.valueOf(param(0));
         }
      }
      catch (Exception e)
      {
         // Any failure here, whether a missing param or an unparsable number, becomes a
         // SAXException naming the operation and the attribute.
         throw new SAXException("bad values for filter " + operation + " on " + attribute + ": " + e);
      }
      return new BasicFilter(negated, code, names, value, upperValue);
   }

   private String param(int i) throws SAXException
   {
      if (i >= params.size()) throw new SAXException("missing param");
      return (String)params.elementAt(i);
   }

   private static Double toNumber(String s)
   {
      try
      {
         return Double.valueOf(s.trim());
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   @Override
   public Object getSpec()
   {
      BasicFilter[] array = null;
      if (filters.size() > 0)
      {
         array = new BasicFilter[filters.size()];
         filters.copyInto(array);
      }
      // Filters stay null when no FilterDef was read, and an absent or empty type becomes
      // "filter".
      return new NamedEntry(type == null || type.length() == 0 ? "filter" : type, name, item, multiSelectOp, array,
                            imageLocation, imagePath);
   }
}
