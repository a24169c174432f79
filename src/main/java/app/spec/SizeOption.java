package app.spec;

/**================================================================================================
 * The size selection of a SizeSpec. toString() gives the size name handed to applySize.
 ================================================================================================**/
public class SizeOption
{
   private String name;

   public SizeOption(String name)
   {
      this.name = name;
   }

   @Override
   public String toString()
   {
      return name;
   }
}
