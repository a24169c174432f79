/*
 * Runs a single-element parse of SizeSpec XML text and returns the size name as a plain string.
 */
package app.spec;

/**================================================================================================
 * Reads the size name from a SizeSpec element.
 ================================================================================================**/
public class SizeParser
{
   public SizeParser()
   {
   }

   public String parse(String xml) throws Exception
   {
      // SizeSpec always returns a SizeOption object, so toString cannot fail here, although it
      // yields null without a name attribute.
      return ControlSpecParser.parseElement(xml, new SizeSpec()).toString();
   }
}
