package app.spec;

import org.xml.sax.Attributes;

/**================================================================================================
 * Parses a FilterSpec element, &lt;FilterSpec value='...'/&gt;, into the key-value pair
 * ("filter", value) that FieldApplet.applyKeyValue applies.
 ================================================================================================**/
public class FilterSpec extends ElementSpec
{
   private String value;

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
   {
      if (qName.equals("FilterSpec")) value = attrs.getValue("value");
   }

   @Override
   public Object getSpec()
   {
      return new KeyValue("filter", value);
   }
}
