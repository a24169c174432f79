package fenrevel;

import java.text.ParseException;

/**
 * A token of a search expression, and its evaluation in a SearchTree. Terms are words and quoted
 * phrases; the operators are AND, OR and NOT; brackets group. Two operands with no operator
 * between them are joined by an implied AND.
 */
public class StyleStack
{
  static final int OPEN = 0;
  static final int CLOSE = 1;
  static final int NOT = 2;
  static final int AND = 3;
  static final int OR = 4;
  static final int WORD = 5;
  static final int PHRASE = 6;
  static final int IMPLIED_AND = 7;

  private int type;
  private String text;

  StyleStack(int type, String text)
  {
    this.type = type;
    this.text = text;
  }

  public int type()
  {
    return type;
  }

  /**
   * Splits the expression into tokens. The words and, or, not (in any case) are operators.
   */
  public static FastVector tokenize(String s) throws ParseException
  {
    FastVector v = new FastVector();
    if (s == null) return v;
    int n = s.length();
    int i = 0;
    while (i < n)
    {
      char c = s.charAt(i);
      StyleStack t;
      if (Character.isWhitespace(c))
      {
        i++;
        continue;
      }
      if (c == '(' || c == ')')
      {
        t = new StyleStack(c == '(' ? OPEN : CLOSE, String.valueOf(c));
        i++;
      }
      else if (c == '"')
      {
        int end = s.indexOf('"', i + 1);
        if (end < 0) throw new ParseException("Missing closing quote", i);
        t = new StyleStack(PHRASE, s.substring(i + 1, end));
        i = end + 1;
      }
      else
      {
        int start = i;
        while (i < n && !Character.isWhitespace(s.charAt(i)) && "()\"".indexOf(s.charAt(i)) < 0) i++;
        String word = s.substring(start, i);
        if (word.equalsIgnoreCase("and")) t = new StyleStack(AND, "AND");
        else if (word.equalsIgnoreCase("or")) t = new StyleStack(OR, "OR");
        else if (word.equalsIgnoreCase("not")) t = new StyleStack(NOT, "NOT");
        else t = new StyleStack(WORD, word);
      }
      // an operand that follows an operand or a closing bracket is joined to it by AND
      if (v.size() > 0 && (t.type == WORD || t.type == PHRASE || t.type == OPEN || t.type == NOT))
      {
        int last = ((StyleStack)v.lastElement()).type;
        if (last == WORD || last == PHRASE || last == CLOSE)
          v.addElement(new StyleStack(IMPLIED_AND, "AND"));
      }
      v.addElement(t);
    }
    return v;
  }

  /**
   * A term tells whether the field contains it; an operator combines the results of its
   * operands (NOT uses the left one only).
   */
  public boolean evaluate(String field, boolean lv, boolean rv)
  {
    switch (type)
    {
      case WORD:
      case PHRASE:
        return field != null && field.indexOf(text) >= 0;
      case NOT:
        return !lv;
      case AND:
      case IMPLIED_AND:
        return lv && rv;
      case OR:
        return lv || rv;
      default:
        return false;
    }
  }

  /** False when the left result alone decides the operator. */
  public boolean shouldEvaluateRight(boolean lv)
  {
    if (type == AND || type == IMPLIED_AND) return lv;
    if (type == OR) return !lv;
    return true;
  }

  @Override
  public String toString()
  {
    return type == PHRASE ? '"' + text + '"' : text;
  }
}
