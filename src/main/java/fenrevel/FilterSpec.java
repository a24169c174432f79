package fenrevel;

/**
 * One option of a filter or indicator control, as parsed from its filterN or indicatorN
 * parameter. SAE_FilterIndicator and SAE_FilterIndicatorWithID name the same fields differently,
 * and each reads its own set.
 */
public class FilterSpec
{
  /** BasicFilter type code. */
  short operation, type;
  boolean negated;
  String attribute, attributeName;
  /** Numeric values; a null entry is a value that is not a number. */
  Double[] values, numericValues;
  String[] textValues, stringValues;
  String optionId;

  public FilterSpec()
  {
  }
}
