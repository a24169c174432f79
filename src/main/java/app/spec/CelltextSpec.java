/*
 * SAX handler that keeps the name attribute of a CelltextSpec element and, when asked for its
 * spec, wraps that name in a CelltextOption.
 */
package app.spec;

import org.xml.sax.Attributes;

/**================================================================================================
 * Parses a CelltextSpec element, &lt;CelltextSpec name='celltextName'/&gt;, into a CelltextOption.
 ================================================================================================**/
public class CelltextSpec extends ElementSpec
{
   private String name;

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
   {
      // Other elements are ignored; a missing attribute leaves name null, and a later CelltextSpec
      // start tag overwrites an earlier one.
      if (qName.equals("CelltextSpec")) name = attrs.getValue("name");
   }

   @Override
   public Object getSpec()
   {
      // If no CelltextSpec element was seen, this yields an option whose name is null.
      return new CelltextOption(name);
   }
}
