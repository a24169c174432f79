/*
 * Holds fixed build identification strings as public constants.
 */
package fenrevel;

/**
 * Build identification strings.
 */
public class BuildInfo
{
  public static final String VERSION_ID = "5-11-0001";
  public static final String BUILD_DATE = "10/22/14 14:15 PM";
}
