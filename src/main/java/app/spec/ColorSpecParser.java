/*
 * Collects a color specification from SAX callbacks into one ColorOptions object: startElement
 * copies the ColorSpec element's attributes into it and, for each option element, records every
 * flag whose attribute is exactly "true"; getSpec returns that object. SpecXmlHandler creates one
 * parser per ColorSpec element, forwards each nested start and end event to it, and fetches the
 * spec when that element ends.
 */
package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**====================================================================================
* Parses a color specification XML element.
====================================================================================**/
public class ColorSpecParser extends ElementSpec
{
   private ColorOptions colorOptions = null;

   /**
    * Strings that parse the XML document.
    */
   private final String colorElement = "ColorSpec";
   private final String optionElement = "option";

   private final String originalAttr = "original";
   private final String stdevAttr = "stdev";
   private final String nodataColorAttr = "nodata_color";
   private final String invertAttr = "invert";
   private final String relativeAttr = "relative";

   /** The constructor */
   public ColorSpecParser()
   {
       super();
       // Built once per parser, so all option elements of one ColorSpec accumulate into this
       // single object.
       colorOptions = new ColorOptions();
   }

   @Override
   public void startElement(String namespaceURI, String localName, String qName,
       Attributes attrs)
       throws SAXException
  {
      if (qName.equals(colorElement))
      {
          /**
           * Set the attributes of the color spec from the attributes of the element and set
           * them in the colorOptions bean.
           */
          colorOptions.setAttribute(attrs.getValue("attribute"));
          // Attributes.getValue returns null for an attribute the element lacks, and that null
          // reaches the setter unchanged.
          colorOptions.setColorMethod(attrs.getValue("color_method"));
          colorOptions.setColorRange(attrs.getValue("color_range"));
          colorOptions.setEnum(attrs.getValue("enum"));
          colorOptions.setOverride(attrs.getValue("override"));
          colorOptions.setColorPoints(attrs.getValue("color_points"));
          colorOptions.setGroupColor(attrs.getValue("group_color"));
          colorOptions.setColorblind(attrs.getValue("colorblind"));
          colorOptions.setColorblindRange(attrs.getValue("colorblind_range"));
      }
      else if (qName.equals(optionElement))
      {
          // The test is case-sensitive and null-safe: only the exact string "true" adds a flag.
          // For example, <option stdev="true" invert="TRUE"/> adds only "stdev".
          if ("true".equals(attrs.getValue(originalAttr)))
          {
              colorOptions.addOption("original");
          }
          if ("true".equals(attrs.getValue(stdevAttr)))
          {
              colorOptions.addOption("stdev");
          }
          if ("true".equals(attrs.getValue(nodataColorAttr)))
          {
              colorOptions.addOption("nodata_color");
          }
          if ("true".equals(attrs.getValue(invertAttr)))
          {
              colorOptions.addOption("invert");
          }
          if ("true".equals(attrs.getValue(relativeAttr)))
          {
              colorOptions.addOption("relative");
          }
      }
  }

  /**
   * Nothing is done at the end of an element.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws org.xml.sax.SAXException
  {

  }

  @Override
  public Object getSpec()
  {
      // The field itself is returned, so the caller sees every option added before this call.
      return colorOptions;
  }

}
