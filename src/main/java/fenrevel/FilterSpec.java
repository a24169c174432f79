package fenrevel;

/**
 * One option of a filter or indicator control, as parsed from its filterN or indicatorN
 * parameter.
 */
public class FilterSpec
{
  /** BasicFilter type code. */
  short operation;
  boolean negated;
  String attribute;
  /** Numeric values; a null entry is a value that is not a number. */
  Double[] values;
  String[] textValues;
  String optionId;

  public FilterSpec()
  {
  }
}
