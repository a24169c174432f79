package app.spec;

/**================================================================================================
 * A key and its value, applied to the applet by FieldApplet.applyKeyValue.
 ================================================================================================**/
public class KeyValue
{
   private String key;
   private String value;

   public KeyValue(String key, String value)
   {
      this.key = key;
      this.value = value;
   }

   public String getKey()
   {
      return key;
   }

   public String getValue()
   {
      return value;
   }
}
