package app.spec;

/**================================================================================================
 * Define a simple extension of the BaseSpec class, adding a label and a corner position.
 ================================================================================================**/
public class PositionedSpec extends BaseSpec
{
   private String label;
   /**
    * Corner numbers run from 1 to 5: TL=1, TR=2, CT=3, BL=4, BR=5.
    */
   private int    corner;
   /** Constructor */
   public PositionedSpec(String name, String title, String type, String group, String[] options, boolean visible,
                         String label, int corner)
   {
      // This form stores the number as given, without checking that it lies in 1 to 5.
      super(name, title, type, group, options, visible);
      this.label = label;
      this.corner = corner;
   }

   public PositionedSpec(String name, String title, String type, String group, String[] options, boolean visible,
                         String label, String corner)
   {
      super(name, title, type, group, options, visible);
      this.label = label;
      this.corner = parseCorner(corner);
   }

   public String getLabel()
   {
        return label;
   }

   public int getCorner()
   {
        return corner;
   }

   /** Maps a corner code (TL, TR, CT, BL, BR) to its number; anything else maps to TR. */
   private int parseCorner(String corner)
   {
       // Matching ignores case, so "tl" gives 1. A null code matches nothing and falls to the
       // default of 2.
       if ("TL".equalsIgnoreCase(corner))
       {
           return 1;
       }
       if ("TR".equalsIgnoreCase(corner))
       {
           return 2;
       }
       if ("CT".equalsIgnoreCase(corner))
       {
           return 3;
       }
       if ("BL".equalsIgnoreCase(corner))
       {
           return 4;
       }
       if ("BR".equalsIgnoreCase(corner))
       {
           return 5;
       }
       return 2;
   }
}
