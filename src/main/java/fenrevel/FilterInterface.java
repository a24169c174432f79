package fenrevel;

/**
 * A test of the cells of a data set, as BasicFilter defines it.
 */
public interface FilterInterface
{
  /** The names of the attributes the filter reads, or null when it has none. */
  String[] getCompareValues();

  /** Maps enumeration labels to their numbers; must run before applyFilter. */
  void setEnumerationValues(HCDataInterface data);

  /** True when the node passes; atns holds the value index of each compare value, -1 for none. */
  boolean applyFilter(NodeInterface node, int[] atns);
}
