package fenrevel;

import java.text.ParseException;

/**
 * A parsed text search expression. toString() gives the expression text back.
 */
public class TextMatcher
{
  private SearchTree tree;
  private String text;

  private TextMatcher(SearchTree tree, String text)
  {
    this.tree = tree;
    this.text = text;
  }

  /** Parses the expression; throws ParseException on a syntax error or an empty expression. */
  public static TextMatcher parse(String text) throws ParseException
  {
    return new TextMatcher(SearchTree.parse(text), text);
  }

  public boolean matches(String field)
  {
    return tree.matches(field);
  }

  @Override
  public String toString()
  {
    return text;
  }
}
