package app.spec;

import fenrevel.BasicFilter;

/**================================================================================================
 * One filter group of a ControlSpec, from a FilterGroupSpec element. The key is the group's type
 * ("filter", "indicator" or "transparency"), the value its item: "<appletID>;<SAEname>" of the
 * control that sent it. The filters are null when the group has no FilterDef, which removes the
 * item's filters, as a null filter array in a FilterMessage does.
 ================================================================================================**/
public class NamedEntry
{
   private String key;
   private String name;
   private String value;
   private String multiSelectOp;
   private BasicFilter[] filters;
   /** Image corner of an indicator: TL=1, TR=2, CT=3, BL=4, BR=5. */
   private int imageLocation;
   private String imagePath;

   public NamedEntry(String key, String name, String value, String multiSelectOp, BasicFilter[] filters,
                     int imageLocation, String imagePath)
   {
      this.key = key;
      this.name = name;
      this.value = value;
      this.multiSelectOp = multiSelectOp;
      this.filters = filters;
      this.imageLocation = imageLocation;
      this.imagePath = imagePath;
   }

   public String getKey()
   {
      return key;
   }

   /** The filter group name. */
   public String getName()
   {
      return name;
   }

   public String getValue()
   {
      return value;
   }

   /** How the filters of a multi-select list combine: "AND", "OR", or null/empty. */
   public String getMultiSelectOp()
   {
      return multiSelectOp;
   }

   public BasicFilter[] getFilters()
   {
      return filters;
   }

   public int getImageLocation()
   {
      return imageLocation;
   }

   public String getImagePath()
   {
      return imagePath;
   }
}
