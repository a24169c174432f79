/*
 * Tests one node against one condition chosen by a short type code: an equality, order, range, bit
 * or set test on a numeric value, a text match, or a check that the value is missing. value and
 * upperValue hold the operands, whose expected classes depend on the type, and valueNames names
 * the attributes. For EQ with a String operand and for SETMEMBER, setEnumerationValues maps
 * enumeration names to numbers in numericValues, which applyFilter then reads, so that call comes
 * first. Double.NEGATIVE_INFINITY stands for a missing value.
 */
package fenrevel;

public class BasicFilter implements FilterInterface
{
  /** Equals. */
  public static final short EQ = 0;
  /** Less than. */
  public static final short LT = 1;
  /** Less than or equals. */
  public static final short LTE = 2;
  /** Boolean. */
  public static final short BOOL = 4;
  /** Set member. */
  public static final short SETMEMBER = 5;
  /** Bit test. */
  public static final short BITTEST = 6;
  /** Has text. */
  public static final short HASTEXT = 7;
  /** Range greater than less than. */
  public static final short RANGE_GT_LT = 8;
  /** Range greater than less than or equals. */
  public static final short RANGE_GT_LTE = 9;
  /** Range greater than or equals less than. */
  public static final short RANGE_GTE_LT = 10;
  /** Range greater than or equals less than or equals. */
  public static final short RANGE_GTE_LTE = 11;
  /** No value. */
  public static final short NO_VALUE = 12;

  /**
   * Marks set members whose names had no enumeration mapping, so applyFilter skips them.
   */
  static final double POS_INFINITY = Double.POSITIVE_INFINITY;

  boolean negated;
  short type;
  String[] valueNames;
  /**
   * The operand and, for ranges, the upper bound; for SETMEMBER value holds Number members and
   * upperValue the member names as String[], and for HASTEXT value is a TextMatcher.
   */
  Object value, upperValue;
  /**
   * Filled by setEnumerationValues: one number for EQ, one per member name for SETMEMBER.
   */
  double[] numericValues = null;

  //set when the filter's attribute is an unknown data type
  boolean invalid = false;

  public BasicFilter(boolean negated, short type, String[] valueNames, Object value, Object upperValue)
  {
    this.negated = negated;
    this.type = type;
    this.valueNames = valueNames;
    this.value = value;
    this.upperValue = upperValue;
  }

  protected String getNegatedText()
  {
    return negated ? "true" : "false";
  }

  protected  String getTypeName()
  {
    switch (type)
    {
      case EQ:
        return "EQ";
      case LT:
        return "LT";
      case LTE:
        return "LTE";
      case BOOL:
        return "BOOL";
      case SETMEMBER:
        return "SET";
      case BITTEST:
        return "BIT_TEST";
      case HASTEXT:
        return "HAS_TEXT";
      case RANGE_GT_LT:
        return "RANGE_EXCLUSIVE";
      case RANGE_GT_LTE:
        return "RANGE_EXCLUSIVE_INCLUSIVE";
      case RANGE_GTE_LT:
        return "RANGE_INCLUSIVE_EXCLUSIVE";
      case RANGE_GTE_LTE:
        return "RANGE_INCLUSIVE";
      case NO_VALUE:
        return "NO_VALUE";
      default:
        return "NOT-DEFINED";
    }
  }

  protected String getFirstValueName()
  {
    if (valueNames != null) return valueNames[0];
    return null;
  }

  protected String getValueText()
  {
    // a set is written as its member texts, separated by commas
    if (type == SETMEMBER && upperValue instanceof String[]) return String.join(",", (String[])upperValue);
    if (value != null) return value + "";
    return null;
  }

  protected String getUpperValueText()
  {
    if (upperValue != null && type != SETMEMBER) return upperValue + "";
    return null;
  }

  @Override
  public String toString()
  {
    String retVal = "BasicFilter: " + type + "," + negated + "," + value + "," + upperValue + ", valnames: ";
    for (int i = 0; i < valueNames.length; i++)
      retVal += valueNames[i] + ",";
    return retVal;
  }

  @Override
  public String[] getCompareValues()
  {
    if( valueNames.length == 0 ) return( null );
    return( valueNames );
  }

  @Override
  public void setEnumerationValues(HCDataInterface data)
  {
    // Cleared first, so a later call that finds the data type clears an earlier error.
    invalid = false;

    if( type == EQ && value instanceof String)
    {
      DataTypeInterface attrDataType = data.getDataType(valueNames[0]);
      if (attrDataType != null)
      {
        Number val = attrDataType.getEnumerationMapping((String)value);
        if (val != null)
        {
          numericValues = new double[1];
          numericValues[0] = val.doubleValue();
        }
        else
        {
          numericValues = new double[1];
          // An unmapped name becomes -1, which only a node value of -1 equals.
          numericValues[0] = -1;
        }
      }
      else
      {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        invalid = true;
      }
    }
    else if (type == SETMEMBER)
    {
      DataTypeInterface attrDataType = data.getDataType(valueNames[0]);

      if (attrDataType != null)
      {
        numericValues = new double[((String[])upperValue).length];

        for (int i = 0; i < numericValues.length; i++)
        {
          // A name without a mapping is stored as positive infinity.
          Number val = attrDataType.getEnumerationMapping(((String[])upperValue)[i]);
          if (val != null)
            numericValues[i] = val.doubleValue();
          else
            numericValues[i] = Double.POSITIVE_INFINITY;
        }
      }
      else
      {
        System.err.println("ERROR: in filter: " + valueNames[0] + " is an unknown data type");
        invalid = true;
      }
    }
  }

  /**
   * Joins the lowercase text of each named attribute, each preceded by a space, and passes it to
   * the matcher; an attribute with no data adds its numeric value unless that is missing. With
   * title 'Big Box' and a size of 3.0 held only as a value, the text is ' big box 3.0'.
   */
  private boolean matchesText(NodeInterface node, TextMatcher matcher, String[] valueNames)
  {
    if( matcher == null ) return true;	//since no filter
    StringBuffer nodeVal = new StringBuffer();
    for (int i = 0; i < valueNames.length; i++ )
    {
      if( valueNames[i] != null && valueNames[i].length() != 0 )
      {
        Object data = node.getData(valueNames[i]);
	if( data != null && ((data instanceof String) || data.toString() != null))
        {
          nodeVal.append(' ');
          nodeVal.append(data.toString().toLowerCase());
        }
        else
        {
	  double val = node.getValue( valueNames[i]);
	  if( val != Double.NEGATIVE_INFINITY)
          {
            nodeVal.append(' ');
            nodeVal.append(String.valueOf(val));
          }
        }
      }
    }
    return matcher.matches(nodeVal.toString());
  }

  @Override
  public boolean applyFilter(NodeInterface node, int[] atns)
  {
    // atns holds attribute indexes parallel to valueNames, with -1 for an attribute not found.
    if( this.valueNames.length == 0 || invalid == true ) return( false );

    boolean retVal = false;

    if (type == NO_VALUE)
    {
      // Without an index, missing means no data object; with one, a value of negative infinity.
      // Negation applies here whatever the value.
      if (atns[0] == -1)
        retVal = node.getData(valueNames[0]) == null;
      else
        retVal = node.getValue(atns[0]) == Double.NEGATIVE_INFINITY;
      if (negated) retVal = !retVal;
      return retVal;
    }

    double nodeVal = 0;
    if( type != HASTEXT )
    {
      if( atns[0] == -1)
      {
        System.err.println("ERROR: no such value_name in filter "+this);
        // An unknown attribute lets every node pass.
        return true;
      }

      nodeVal = node.getValue(atns[0]);
    }

    try
    {
      switch(type)
      {
        case BOOL:
          retVal = nodeVal == 1;
          break;

        case EQ:
        {
          if (value instanceof Number)
          {
            retVal = nodeVal == ((Number)value).doubleValue();
          }
          else if( value instanceof String )
          {
            // enumerated values compare against their mapped number
            retVal = nodeVal == numericValues[0];
          }
          break;
        }

        case LT:
          // A missing value never counts as below the bound.
          retVal = (nodeVal != Double.NEGATIVE_INFINITY) &&
                   nodeVal < ((Number)value).doubleValue();
          break;

        case LTE:
          retVal = (nodeVal != Double.NEGATIVE_INFINITY) &&
                   nodeVal <= ((Number)value).doubleValue();
          break;

        case SETMEMBER:
        {
          Number[] possible = (Number[])value;

          for( int i = 0; i < possible.length; i++ )
          {
            if( possible[i] != null &&
              nodeVal == possible[i].doubleValue() ) {
              retVal = true;
              break;
            }
          }

          // A node matches if it equals a numeric member or the mapped number of a named member.
          for( int i = 0; i < numericValues.length; i++ )
          {
            if( numericValues[i] != POS_INFINITY &&
             nodeVal == numericValues[i] ) {
              retVal = true;
              break;
            }
          }
          break;
        }
        case HASTEXT:
        {
          retVal = matchesText(node, (TextMatcher)value, valueNames);
          break;
        }
        case BITTEST:
        {
          // Both sides are truncated to long and ANDed: a value of 6 with mask 4 gives 4 and
          // matches, while mask 1 gives 0.
          retVal = ((long)nodeVal & ((Number)value).longValue()) != 0;
          break;
        }
        case RANGE_GT_LT:
          retVal = nodeVal > ((Number)value).doubleValue() &&
          nodeVal < ((Number)upperValue).doubleValue();
          break;

        case RANGE_GT_LTE:
          retVal = nodeVal > ((Number)value).doubleValue() &&
          nodeVal <= ((Number)upperValue).doubleValue();
          break;

        case RANGE_GTE_LT:
          retVal = nodeVal >= ((Number)value).doubleValue() &&
          nodeVal < ((Number)upperValue).doubleValue();
          break;

        case RANGE_GTE_LTE:
          retVal = nodeVal >= ((Number)value).doubleValue() &&
          nodeVal <= ((Number)upperValue).doubleValue();
          break;

        default:
          return( false );
      }
    }
    catch (Exception e)
    {
      // A wrong operand class, such as a non-Number bound, lands here and the node fails.
      System.err.println("ERROR applying filter " + this + ": " + e);
      return false;
    }

    // Negation is skipped for a missing value, so negating a filter leaves a missing value's
    // result as computed; HASTEXT keeps nodeVal at 0 and is always negated when asked.
    if (negated && nodeVal != Double.NEGATIVE_INFINITY)
      retVal = !retVal;

    return( retVal );
  }
}
