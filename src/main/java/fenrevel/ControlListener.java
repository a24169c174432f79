/*
 * Declares what a control can do to a treemap: apply an XML specification, pick the named
 * grouping, size, colour or cell text, and keep three parallel families of named expressions
 * (filters, indicators, transparencies), each with add, remove by name and clear.
 */
package fenrevel;

/**
 * Applies control specifications and named filters, indicators and transparencies to a treemap.
 */
public interface ControlListener
{
  void applySpecXml(String xml);

  void applyGroup(String xml);

  void applySize(String xml);

  void setGroup(String name);

  void setSize(String name);

  void setColor(String name);

  void setCelltext(String name);

  void clearCelltext();

  /**
   * The long form also carries a title, tooltip, recent values and an editable flag; the overload
   * below takes only name and expression.
   */
  void addFilter(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable);

  void addFilter(String name, String expression);

  void removeFilter(String name);

  void clearFilters();

  void addIndicator(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable, String caption, int order);

  /**
   * Same as the form above except that order is passed as a String instead of an int.
   */
  void addIndicator(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable, String caption, String order);

  void addIndicator(String name, String expression);

  void removeIndicator(String name);

  void clearIndicators();

  void addTransparency(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable);

  void addTransparency(String name, String expression);

  void removeTransparency(String name);

  void clearTransparencies();
}
