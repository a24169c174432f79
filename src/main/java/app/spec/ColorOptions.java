/*
 * Holds a colour element's settings as raw, unparsed attribute strings, plus a set of option
 * flags. A parser fills it through the setters and addOption. Readers query the getters and
 * hasOption. Nothing is validated or converted here, so any meaning of the strings is left to the
 * code that reads them.
 */
package app.spec;

import java.util.Vector;

/**================================================================================================
 * The colour settings of a ColorSpec element: its attributes and the option flags set to "true".
 * Attributes missing from the element stay null.
 ================================================================================================**/
public class ColorOptions
{
   /**
    * Each field is kept exactly as given; one that is never set stays null, and each setter call
    * replaces the earlier value.
    */
   private String attribute;
   private String colorMethod;
   private String colorRange;
   private String enumeration;
   private String override;
   private String colorPoints;
   private String groupColor;
   private String colorblind;
   private String colorblindRange;
   /** Option names: original, stdev, nodata_color, invert, relative. */
   private Vector options = new Vector();

   public ColorOptions()
   {
   }

   public void setAttribute(String attribute) { this.attribute = attribute; }
   public void setColorMethod(String colorMethod) { this.colorMethod = colorMethod; }
   public void setColorRange(String colorRange) { this.colorRange = colorRange; }
   /**
    * Because enum is a Java keyword, the enum setting lives in the field enumeration.
    */
   public void setEnum(String enumeration) { this.enumeration = enumeration; }
   public void setOverride(String override) { this.override = override; }
   public void setColorPoints(String colorPoints) { this.colorPoints = colorPoints; }
   public void setGroupColor(String groupColor) { this.groupColor = groupColor; }
   public void setColorblind(String colorblind) { this.colorblind = colorblind; }
   public void setColorblindRange(String colorblindRange) { this.colorblindRange = colorblindRange; }

   public void addOption(String option)
   {
      // Duplicates are skipped, so adding "invert" twice still stores it once and the options keep
      // first-added order.
      if (!options.contains(option)) options.addElement(option);
   }

   public String getAttribute() { return attribute; }
   public String getColorMethod() { return colorMethod; }
   public String getColorRange() { return colorRange; }
   public String getEnum() { return enumeration; }
   public String getOverride() { return override; }
   public String getColorPoints() { return colorPoints; }
   public String getGroupColor() { return groupColor; }
   public String getColorblind() { return colorblind; }
   public String getColorblindRange() { return colorblindRange; }

   /** True when the option element set this flag. */
   public boolean hasOption(String option)
   {
      // This is an exact, case-sensitive match on the stored option name.
      return options.contains(option);
   }

   @Override
   public String toString()
   {
      // Unset fields print as "null", for example " enum=null".
      return "ColorSpec attribute=" + attribute + " color_method=" + colorMethod + " color_range=" + colorRange
         + " enum=" + enumeration + " override=" + override + " color_points=" + colorPoints
         + " group_color=" + groupColor + " colorblind=" + colorblind + " colorblind_range=" + colorblindRange
         + " options=" + options;
   }
}
