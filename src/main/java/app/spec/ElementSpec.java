package app.spec;

import org.xml.sax.helpers.DefaultHandler;

/**================================================================================================
 * Base of the handlers of one spec element. SpecXmlHandler passes the element and all its
 * nested children to it, and takes getSpec() when the element closes.
 ================================================================================================**/
public abstract class ElementSpec extends DefaultHandler
{
   public ElementSpec()
   {
   }

   /** The value this element adds to the ControlSpec. */
   public abstract Object getSpec();
}
