package app.spec;

import org.xml.sax.Attributes;

/**================================================================================================
 * Parses a HierarchySpec element, &lt;HierarchySpec name='groupName'/&gt;; its spec is the name of
 * the group definition to apply.
 ================================================================================================**/
public class HierarchySpec extends ElementSpec
{
   private String name;

   @Override
   public void startElement(String namespaceURI, String localName, String qName, Attributes attrs)
   {
      if (qName.equals("HierarchySpec")) name = attrs.getValue("name");
   }

   @Override
   public Object getSpec()
   {
      return name;
   }
}
