package app.spec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*******************************************************************************************
* <h3>XML SAX Handler</h3>
* Builds a ControlSpec from the parsed XML document.  Each spec element beneath the
* control element is handed to an ElementSpec created for that element type, and the
* resulting spec is added to the ControlSpec when the element ends.
******************************************************************************************/

public class SpecXmlHandler extends DefaultHandler
{
   /** This is the instantiation of the parsed control specification.
    * The parsed spec elements are added to it.
    */
   private ControlSpec controlSpec = null;

   /**
    * This is the specification to which the currently parsed element will
    * be inserted.
    */
   private ElementSpec currentSpec = null;

   /**
    * These names are compared with equals against qName, so matching is case-sensitive, and an
    * element name with a namespace prefix will not match.
    */
   private final String controlElement = "ControlSpec";
   private final String hierarchyElement = "HierarchySpec";
   private final String sizeElement = "SizeSpec";
   private final String colorElement = "ColorSpec";
   private final String celltextElement = "CelltextSpec";
   private final String filterElement = "FilterSpec";
   private final String filterGroupElement = "FilterGroupSpec";

   ////////////////////////////
   //
   // SAX Handler code
   //
   ////////////////////////////

   @Override
   public void startDocument()
      throws org.xml.sax.SAXException
   {

   }

   /**
    * Every element, including nested children such as a ColorSpec's option elements, goes to the
    * current spec. Elements seen while no spec is open are ignored.
    */
   @Override
   public void startElement(String namespaceURI, String localName, String qName,
       Attributes attrs)
       throws SAXException
  {
      /**
       * If this is a start of a control specification then create a new
       * ControlSpec.
       */
      if (qName.equals(controlElement))
      {
          controlSpec = new ControlSpec();
      }

      /**
       * Otherwise if this is the start of an ElementSpec, then depending on the
       * type of element, create the spec and assign it to the currentSpec.
       */
      else if (qName.equals(hierarchyElement))
      {
          currentSpec = new HierarchySpec();
      }
      else if (qName.equals(sizeElement))
      {
          currentSpec = new SizeSpec();
      }
      else if (qName.equals(colorElement))
      {
          currentSpec = new ColorSpecParser();
      }
      else if (qName.equals(celltextElement))
      {
          currentSpec = new CelltextSpec();
      }
      else if (qName.equals(filterElement))
      {
          currentSpec = new FilterSpec();
      }
      else if (qName.equals(filterGroupElement))
      {
          currentSpec = new FilterGroupSpec();
      }

      /**
       * Be sure the current spec variable is instantiated.  If it is then its startElement
       * method will be called.
       */
      if (currentSpec != null)
      {
          // The spec just created also receives its own opening element here, so it can read that
          // element's attributes.
          currentSpec.startElement(namespaceURI, localName, qName, attrs);
      }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws org.xml.sax.SAXException
 {
     /**
      * If this is the end of the control element then do nothing
      */
     if ((currentSpec != null) && !qName.equals(controlElement))
     {
         /**
          * Call the endElement of the currentspec.  However, if it is the end of
          * one of the root elements then add it to the controlSpec and then set
          * the currentSpec to null
          */
         currentSpec.endElement(namespaceURI, localName, qName);
         // Only the closing tag of one of the six spec elements finishes the spec. The closing
         // tags of nested children are just passed to it above.
         if ((qName.equals(hierarchyElement)) ||
             (qName.equals(sizeElement)) ||
             (qName.equals(colorElement)) ||
             (qName.equals(celltextElement)) ||
             (qName.equals(filterElement)) ||
             (qName.equals(filterGroupElement)))
         {
             // Requires controlSpec to exist, so spec elements must come after the ControlSpec
             // start tag.
             controlSpec.addSpec(currentSpec.getSpec());
             currentSpec = null;
         }
     }
 }

 @Override
 public void endDocument() throws org.xml.sax.SAXException
 {
 }

 public ControlSpec getControlSpec()
 {
     // Null until a ControlSpec element has started. A second ControlSpec element replaces the
     // first and drops the specs added to it.
     return controlSpec;
 }
}
