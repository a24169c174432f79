package app.spec;

/**================================================================================================
 * Defines a simple container of common attributes with an additional label attribute;
 * provides an accessor for the label.
 ================================================================================================**/
public class IdentifiedSpec extends BaseSpec
{
   /** The label of this spec */
   private String label;

   /** constructor */
   public IdentifiedSpec(String name, String title, String type, String groupName, String[] options, boolean visible,
                         String label)
   {
      super(name, title, type, groupName, options, visible);
      // The label is held beside the inherited fields. BaseSpec's setters and accessors never
      // touch it.
      this.label = label;
   }

   public String getLabel()
   {
        return label;
   }
}
