package fenrevel;

/**
 * Runs as a Runnable so the computation can run on its own thread. prepare must be called before
 * run.
 */
public abstract class DynamicDataFunction implements Runnable
{
  String statusMessage = "Computing data...";

  /**
   * Describes the function; the base implementation returns null.
   */
  public static String[] introspect()
  {
    return null;
  }

  /**
   * Initializes the function from its parameter string, the value names and the data
   * it works on.
   */
  public abstract void init(String paramStr, String[] hcDataValueNames, HCDataInterface hcData);

  /**
   * Returns the value names of the source data this dynamic function needs to operate.
   */
  public abstract String[] getSourceDataNames();

  /**
   * Prepares the function on the given data before run() is called.
   */
  public abstract void prepare(HCDataInterface hcData);

  /**
   * Computes the function's data.
   */
  @Override
  public abstract void run();
}
