/*
 * Parses search queries with TextMatcher, checks them against field texts that each start with a
 * space, and checks that malformed queries are rejected.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class TextMatcherTest
{
  static boolean match(String query, String field) throws Exception
  {
    return TextMatcher.parse(query).matches(field);
  }

  @Test
  public void operatorsAndBrackets() throws Exception
  {
    assertTrue(match("red and big", " big red"));
    assertFalse(match("red and big", " red"));
    // Words side by side both have to be present, as with and.
    assertTrue(match("red big", " big red"));
    assertFalse(match("red big", " big"));
    assertTrue(match("red or blue", " blue"));
    assertFalse(match("red or blue", " green"));
    assertTrue(match("not red", " blue"));
    assertFalse(match("not red", " red"));
    assertTrue(match("(red or blue) and big", " big blue"));
    assertFalse(match("(red or blue) and big", " small blue"));
    // operators group from the left, and NOT takes all that follows it
    assertTrue(match("red or blue and big", " big red"));
    assertFalse(match("red or blue and big", " red"));
    assertFalse(match("not red or big", " big"));
  }

  @Test
  public void phrasesMatchWithTheirSpaces() throws Exception
  {
    assertTrue(match("\"dark red\"", " dark red"));
    assertFalse(match("\"dark red\"", " red dark"));
    // toString gives the query back with the phrase still quoted.
    assertEquals("\"dark red\" or x", TextMatcher.parse("\"dark red\" or x").toString());
  }

  @Test
  public void badSyntaxIsRejected()
  {
    for (String q : new String[]{"", "   ", "(red", "red and", "not", "\"red", "or red", ")", "red)", "(red) blue)"})
      assertThrows(Exception.class, () -> TextMatcher.parse(q), q);
  }
}
