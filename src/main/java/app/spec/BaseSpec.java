package app.spec;

/**====================================================================
 * This class simply defines a bean of common control attribute
 * values.
 *====================================================================**/
public class BaseSpec
{
   private String name;
   private String title;
   private String type;
   private String group;
   private String[] options;
   private boolean visible;

   //The no-arg constructor
   public BaseSpec()
   {
       // These match Java's field defaults. A spec built this way has no name and is not visible
       // until the setters run.
       name = null;
       title = null;
       type = null;
       group = null;
       options = null;
       visible = false;
   }


   /**
    * This is the constructor.  The input parameters match
    * the data members of this class.
    * @param name
    * @param title
    * @param type
    * @param group
    * @param options
    * @param visible
    */
   public BaseSpec(String name, String title, String type, String group, String[] options, boolean visible)
   {
      this.name = name;
      this.title = title;
      this.type = type;
      this.group = group;
      // The array is kept by reference, so later changes to the caller's array show through
      // getOptions, and the reverse.
      this.options = options;
      this.visible = visible;
   }


   public String getName()
   {
      return name;
   }


   public String getTitle()
   {
      return title;
   }
 
   public String getType()
   {
        return type;
   }


   public String getGroup()
   {
      return group;
   }


   public String[] getOptions()
   {
      return options;
   }


   public boolean isVisible()
   {
      return visible;
   }

   public void setName(String name)
   {
       this.name = name;
   }

   public void setTitle(String title)
   {
       this.title = title;
   }

   public void setType(String type)
   {
       this.type = type;
   }

   public void setGroup(String group)
   {
       this.group = group;
   }

   public void setVisible(boolean visible)
   {
       this.visible = visible;
   }

   public void setOptions(String[] options)
   {
       this.options = options;
   }
}
