package app.spec;

import java.util.Vector;

/**================================================================================================
 * The content of a ControlSpec document: a group name, size, colour and celltext selections,
 * key-value pairs and filter groups. A later element of a kind replaces an earlier one; key-values
 * and filter groups are kept in document order.
 ================================================================================================**/
public class ControlSpec
{
   private String groupName;
   private SizeOption sizeOption;
   private ColorOptions colorOptions;
   private CelltextOption celltextOption;
   private Vector keyValues = new Vector();
   private Vector namedEntries = new Vector();

   public ControlSpec()
   {
   }

   /** Adds the spec of one element, sorted by its type; null is ignored. */
   public void addSpec(Object spec)
   {
      if (spec instanceof String) groupName = (String)spec;
      else if (spec instanceof SizeOption) sizeOption = (SizeOption)spec;
      else if (spec instanceof ColorOptions) colorOptions = (ColorOptions)spec;
      else if (spec instanceof CelltextOption) celltextOption = (CelltextOption)spec;
      else if (spec instanceof KeyValue) keyValues.addElement(spec);
      else if (spec instanceof NamedEntry) namedEntries.addElement(spec);
   }

   public String getGroupName()
   {
      return groupName;
   }

   public SizeOption getSizeOption()
   {
      return sizeOption;
   }

   public ColorOptions getColorOptions()
   {
      return colorOptions;
   }

   public CelltextOption getCelltextOption()
   {
      return celltextOption;
   }

   public Vector getKeyValues()
   {
      return keyValues;
   }

   public Vector getNamedEntries()
   {
      return namedEntries;
   }
}
