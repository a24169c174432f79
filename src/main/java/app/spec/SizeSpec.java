/*
 * SAX handler that keeps the name attribute of a SizeSpec element and, when asked for its spec,
 * wraps it in a SizeOption.
 */
package app.spec;

import org.xml.sax.Attributes;

/**================================================================================================
 * Parses a SizeSpec element, &lt;SizeSpec name='sizeName'/&gt;, into a SizeOption.
 ================================================================================================**/
public class SizeSpec extends ElementSpec
{
   private String name;

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
   {
      // Other elements are ignored, and a later SizeSpec start tag overwrites the name.
      if (qName.equals("SizeSpec")) name = attrs.getValue("name");
   }

   @Override
   public Object getSpec()
   {
      // Each call builds a new option, which holds null if no name was read.
      return new SizeOption(name);
   }
}
