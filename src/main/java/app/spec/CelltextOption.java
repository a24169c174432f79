package app.spec;

/**================================================================================================
 * The celltext selection of a CelltextSpec. toString() gives the celltext name handed to
 * applyCelltext.
 ================================================================================================**/
public class CelltextOption
{
   private String name;

   public CelltextOption(String name)
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
