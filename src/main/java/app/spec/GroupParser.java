/*
 * Runs a single-element parse of HierarchySpec XML text and returns the group name that element
 * carries.
 */
package app.spec;

/**================================================================================================
 * Reads the group name from a HierarchySpec element.
 ================================================================================================**/
public class GroupParser
{
   public GroupParser()
   {
   }

   public String parse(String xml) throws Exception
   {
      // The cast holds because HierarchySpec's spec is its name string, which is null when the
      // name attribute is missing.
      return (String)ControlSpecParser.parseElement(xml, new HierarchySpec());
   }
}
