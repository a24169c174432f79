package fenrevel;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Holds the layout state of a group label: its font, size, rows and columns,
 * and the name and value labels with their widths.
 *
 */
public class LabelLayout
{
  // --- Constants -----------------------------------------------------------

  static final int NAME_CAPACITY = 10;  // capacity of the name label arrays
  static final int VALUE_CAPACITY = 50;  // capacity of the value label arrays

  // --- Members and Members Classes -----------------------------------------

  String title;

  Font font;

  int maxWidth;
  int maxHeight;

  int baseline;
  int rowHeight;
  int columnWidth;

  int columnCount;
  int rowCount;
  int padding = 9;

  FontMetrics fontMetrics;

  boolean visible;

  /**
   * The arrays are fixed size: at most NAME_CAPACITY name labels and VALUE_CAPACITY value labels fit.
   */
  String[] labelNames = new String[NAME_CAPACITY];    // The "Name: " labels
  int[] labelWidths = new int[NAME_CAPACITY];         // The width of the name labels
  String[] valueNames = new String[VALUE_CAPACITY];    // The value labels.
  int[] valueWidths = new int[VALUE_CAPACITY];         // The width of the value labels
}
