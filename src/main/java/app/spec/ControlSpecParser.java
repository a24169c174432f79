package app.spec;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**================================================================================================
 * Parses ControlSpec XML text.
 ================================================================================================**/
public class ControlSpecParser
{
   public ControlSpecParser()
   {
   }

   /** Throws when the text is not well-formed or holds no ControlSpec element. */
   public ControlSpec parse(String xml) throws Exception
   {
      SpecXmlHandler handler = new SpecXmlHandler();
      parse(xml, handler);
      if (handler.getControlSpec() == null) throw new Exception("no ControlSpec element in: " + xml);
      return handler.getControlSpec();
   }

   /** Parses an XML fragment holding one spec element and returns that element's spec. */
   static Object parseElement(String xml, ElementSpec spec) throws Exception
   {
      parse(xml, spec);
      return spec.getSpec();
   }

   private static void parse(String xml, DefaultHandler handler) throws Exception
   {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
   }
}
