/*
 * Collects the applet's shared constants (boxed Integer keys for settings tables, string keys and
 * small mode codes) and static helpers for number formatting, Julian dates, string substitution
 * and splitting, template filling, menu-action expansion and JSON conversion of state arrays.
 * fillData scans a template for brace tokens and passes each one to resolveDataToken. That method
 * reads the value from the node, or from a value index that the data interface supplies, and
 * formats numbers through formatNumber or formatNumber_r. Both formatters first expand scientific
 * notation with removeSciNotation. stateToJSON and fieldStateToJSON build JSON arrays from state
 * arrays, and jsonToState and jsonToFieldState rebuild them through toList and toMap.
 */
package fenrevel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Font;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 *
 * Static constants and methods used throughout the applet.
 *
 */
public class Statics {
  //------------------------------------------------------------------------
  //------------------------- Constants definitions ------------------------
  //------------------------------------------------------------------------
  public static boolean INSTRUMENT=false;
  public static boolean INSTRUMENT_LEVEL2=false;
  public static boolean INSTRUMENT_LEVEL3=false;
  
  final static String  ALIGN_CENTER               = "center";
  final static String  TITLE_KEY                  = "TITLE";
  final static String  DESC_KEY                   = "DESC";
 
  final static String  NODE_COLOR_RANGE_EX        = "NodeColorRangeEx";
  
  final static String  PACKAGE_PREFIX             = "fenrevel."; // prefix on actionMenu classes
  
  // Selection modes of the applet
  final static int    SELECTION_NONE              = 0;
  final static int    SELECTION_SINGLE            = 1;
  
  // Node orientation options
  final static int    ORIENTATION_HORIZONTAL      = 0;
  final static int    ORIENTATION_VERTICAL        = 1;
  
  // Rendering Style
  final static int    STYLE_LEVEL_TWO             = 2;
  
  // Parameter names
  final static String  BG_IMAGE_PARAM              = "applet.bg.image";
  
  /**
   * This is the same value that resolveDataToken compares a fetched number against when it decides
   * to print "n/a" or the locale text instead of a number.
   */
  final static double  UNSET_VALUE                 = Double.NEGATIVE_INFINITY;
    
  static String  cachedPrimary                = null;
  static String  cachedSecondary              = null;
  static String  cachedTertiary               = null;
  
  // Escape token.
  static final String  ESCAPE_TOKEN          = "`$^@";
   
  // Keys of the applets' settings tables
  static final Integer EVENT_CODE_302             = new Integer(302);
  /**
   * Each key is a separate Integer object made with new Integer. Hashed lookups therefore match by
   * value through equals, and a key built elsewhere from the same number is a different reference.
   */
  static final Integer EVENT_CODE_303             = new Integer(303);
  static final Integer EVENT_CODE_304             = new Integer(304);
  static final Integer EVENT_CODE_305             = new Integer(305);
  static final Integer EVENT_CODE_306             = new Integer(306);
  static final Integer EVENT_CODE_307             = new Integer(307);
  static final Integer EVENT_CODE_308             = new Integer(308);
  static final Integer EVENT_CODE_309             = new Integer(309);
  static final Integer EVENT_CODE_310             = new Integer(310);
  static final Integer EVENT_CODE_311             = new Integer(311);
  static final Integer EVENT_CODE_312             = new Integer(312);
  static final Integer EVENT_CODE_313             = new Integer(313);
  static final Integer GROUP_LABEL_COLOR          = new Integer(314);
  static final Integer GROUP_PADDING              = new Integer(315);
  static final Integer EVENT_CODE_316             = new Integer(316);
  static final Integer EVENT_CODE_317             = new Integer(317);
  static final Integer EVENT_CODE_318             = new Integer(318);
  static final Integer EVENT_CODE_319             = new Integer(319);
  static final Integer GROUP_FONT                 = new Integer(320);
  static final Integer EVENT_CODE_321             = new Integer(321);
  static final Integer EVENT_CODE_322             = new Integer(322);
  static final Integer EVENT_CODE_323             = new Integer(323);
  static final Integer EVENT_CODE_324             = new Integer(324);
  static final Integer GROUP_COLOR_RANGE          = new Integer(325);
  static final Integer GROUP_BORDER_WIDTH         = new Integer(326);
  static final Integer GROUP_COLOR                = new Integer(327);
  static final Integer GROUP_BORDER_COLOR         = new Integer(328);
  public static final Integer MOVER_DISTANCE               = new Integer(329);
   public static final Integer MOVER_WIDTH                  = new Integer(330);
  static final Integer EVENT_CODE_331             = new Integer(331);
  static final Integer EVENT_CODE_332             = new Integer(332);
  public static final Integer MO_CELL_LAYOUT               = new Integer(333);
  /**
   * This is an alias holding the very same Integer object as MO_CELL_LAYOUT, so both names address
   * one table entry.
   */
  public static final Integer CELL_MOUSEOVER               = MO_CELL_LAYOUT;
  static final Integer GROUP_DEFINITIONS          = new Integer(334);
  static final String  ESCAPE_TOKEN_ALT1     = ";#$@";
  
  static final Integer EVENT_CODE_335             = new Integer(335);
  static final Integer EVENT_CODE_336             = new Integer(336);
  static final Integer EVENT_CODE_337             = new Integer(337);
  static final Integer GROUP_LABEL                = new Integer(338);
  static final Integer EVENT_CODE_339             = new Integer(339);
  static final Integer EVENT_CODE_340             = new Integer(340);
  static final Integer EVENT_CODE_341             = new Integer(341);
  static final Integer EVENT_CODE_342             = new Integer(342);
  public static final Integer MO_GROUP_LAYOUT              = new Integer(343);
  /**
   * This is an alias holding the same Integer object as MO_GROUP_LAYOUT, so both names reach the
   * same setting.
   */
  public static final Integer GROUP_MOUSEOVER              = MO_GROUP_LAYOUT;
  public static final Integer MO_IMG_STRIP                  = new Integer(344);
  static final Integer EVENT_CODE_346             = new Integer(346);
  static final Integer EVENT_CODE_347             = new Integer(347);
   
  static final Integer EVENT_CODE_349             = new Integer(349);
  static final Integer EVENT_CODE_350             = new Integer(350);
  static final Integer EVENT_CODE_351             = new Integer(351);
  static final Integer EVENT_CODE_352             = new Integer(352);
  static final Integer EVENT_CODE_353             = new Integer(353);
  static final Integer EVENT_CODE_354             = new Integer(354);
  static final Integer EVENT_CODE_355             = new Integer(355);
  static final Integer EVENT_CODE_356             = new Integer(356);
  static final Integer EVENT_CODE_357             = new Integer(357);
  static final Integer EVENT_CODE_358             = new Integer(358);
  static final Integer EVENT_CODE_359             = new Integer(359);
  static final Integer EVENT_CODE_360             = new Integer(360);
  static final Integer EVENT_CODE_361             = new Integer(361);
  static final Integer EVENT_CODE_362             = new Integer(362);
  static final Integer EVENT_CODE_363             = new Integer(363);
  static final Integer EVENT_CODE_364             = new Integer(364);
  static final Integer EVENT_CODE_365             = new Integer(365);
  static final Integer EVENT_CODE_366             = new Integer(366);
  static final Integer EVENT_CODE_367             = new Integer(367);
  static final Integer HILIGHT_COLOR              = new Integer(368);
  static final Integer GROUP_FLAGS                = new Integer(369);
  static final Integer EVENT_CODE_370             = new Integer(370);
  static final Integer EVENT_CODE_371             = new Integer(371);
  static final Integer EVENT_CODE_372             = new Integer(372);
  static final Integer EVENT_CODE_373             = new Integer(373);
  static final Integer EVENT_CODE_374             = new Integer(374);
  static final Integer EVENT_CODE_375             = new Integer(375);
  static final Integer EVENT_CODE_378             = new Integer(378);
  static final Integer EVENT_CODE_379             = new Integer(379);
  static final Integer EVENT_CODE_380             = new Integer(380);
  static final Integer EVENT_CODE_381             = new Integer(381);
  static final Integer EVENT_CODE_382             = new Integer(382);
  static final Integer EVENT_CODE_383             = new Integer(383);
  static final Integer EVENT_CODE_384             = new Integer(384);
  public static final Integer FIELDAPPLET		  = new Integer(385);
  static final Integer EVENT_CODE_387             = new Integer(387);
  static final Integer EVENT_CODE_388             = new Integer(388);
  static final Integer EVENT_CODE_389             = new Integer(389);
  static final Integer EVENT_CODE_390             = new Integer(390);
  static final Integer EVENT_CODE_391             = new Integer(391);
  static final Integer EVENT_CODE_392             = new Integer(392);
  static final Integer EVENT_CODE_393             = new Integer(393);
  static final Integer EVENT_CODE_394             = new Integer(394);
  static final Integer EVENT_CODE_395             = new Integer(395);
  static final Integer EVENT_CODE_397             = new Integer(397);
  static final Integer EVENT_CODE_398             = new Integer(398);
  static final Integer EVENT_CODE_399             = new Integer(399);
  static final Integer EVENT_CODE_400             = new Integer(400);
  static final Integer EVENT_CODE_401             = new Integer(401);
  static final String  CELL_IMAGE_KEY             = "CELL_IMAGE";
  static final Integer EVENT_CODE_403             = new Integer(403);
  static final Integer EVENT_CODE_404             = new Integer(404);
  static final Integer EVENT_CODE_405             = new Integer(405);
  static final Integer EVENT_CODE_406             = new Integer(406);
  static final String GP_COL_LGND_KEY            = "GP_COL_LGND";
  static final Integer EVENT_CODE_408             = new Integer(408);
  static final Integer EVENT_CODE_409             = new Integer(409);
  static final Integer EVENT_CODE_410             = new Integer(410);
  static final Integer EVENT_CODE_411             = new Integer(411);
  static final Integer EVENT_CODE_412             = new Integer(412);
  static final Integer EVENT_CODE_413             = new Integer(413);
  static final Integer EVENT_CODE_414             = new Integer(414);
  static final Integer EVENT_CODE_415             = new Integer(415);
  
  //------------------------------------------------------------------------
  //------------------------- Protected data members -----------------------
  //------------------------------------------------------------------------
  
  // Brace characters:
  protected final static char   BRACE_OPEN            = '{';
  protected final static char   BRACE_CLOSE           = '}';
  
 //------------------------------------------------------------------------
  //--------------------- Definitions of static methods --------------------
  //------------------------------------------------------------------------
  public static int getNumberOfDecimalPlaces(double number){
   // Double.toString gives the shortest digits that identify the double, so 1.25 becomes "1.25"
   // and yields 2. NaN and the infinities have no point and yield 0.
   String numString = Double.toString(number);
    
   int index = numString.indexOf(".");
    
   if (index == -1){
    return 0;
   }
    
   String decPlacesStr = numString.substring(index+1);
   
   // A whole number prints as "3.0", and that single trailing zero means there are no real
   // decimals, so 0 is returned.
   if (decPlacesStr.charAt(decPlacesStr.length()-1)=='0')
    return 0;
   
  return decPlacesStr.length();
 }
  
  public static double truncateWithFloor(double value, int numDecs){
   // The value is scaled so the wanted places sit left of the point, floored, then scaled back.
   // With 2 places, 2.567 gives floor(256.7)/100 = 2.56, and -2.567 gives floor(-256.7)/100 =
   // -2.57, which moves away from zero.
   double factor = Math.pow(10, numDecs);
   
   return Math.floor(value*factor)/factor;
  }
  
  public static double truncateWithCeil(double value, int numDecs){
   // The ceiling counterpart: with 2 places, 2.561 gives ceil(256.1)/100 = 2.57.
   double factor = Math.pow(10, numDecs);
   
   return Math.ceil(value*factor)/factor;
  }
  
  // Returns the Julian Date of the given millisecond value.
  public static double toJulianDate(long value) {
    return toJulianDate(new Date(value));
  }
  
  /**
   * The fields are read through the deprecated Date getters, which work in the JVM's default time
   * zone, so the same instant can give different Julian values under different zones. The month is
   * zero-based, hence the +1, and the year counts from 1900.
   */
  public static double toJulianDate(Date date) {
    int mon = date.getMonth() + 1;
    double day = date.getDate();
    int year = date.getYear() + 1900;
    int hr = date.getHours();
    int min = date.getMinutes();
    int sec = date.getSeconds();
    
    // This adds the time of day as a fraction of a day: 18:00:00 adds (18 + 0 + 0) / 24 = 0.75.
    day += (hr % 24 + (min % 60) / 60. + (sec % 60) / 3600.) / 24.;
    
    // January and February are counted as months 13 and 14 of the previous year, so the leap day
    // falls at the end of the counted year.
    if (mon < 3) {
      year--;
      mon += 12;
    }
    // (153*mon-457)/5 is integer division that gives the days before the month counted from March
    // 1, and the year terms apply the Gregorian leap rules. Worked trace for 1 Jan 2000 at 00:00:
    // mon=13, year=1999, day=1, 306 + 729635 + 499 - 19 + 4 + 1 = 730426, plus 1721118.5 gives
    // 2451544.5.
    return ((day) + ((153 * mon - 457) / 5)
    + 365 * year + Math.floor(year / 4.)
    - Math.floor(year / 100.) + Math.floor(year / 400.)
    + 1721118.5);
  }
  
  /**
   * This inverts toJulianDate. Tracing 2451544.5 gives jday=730426, j=730441, y=1999, d=307, m=13,
   * day=1; m is then folded to January of 2000.
   */
  public static Date fromJulianDate(double julian) {
    // Subtracting the same offset as toJulianDate gives whole days, and f keeps the leftover
    // fraction as the time of day.
    int jday = (int) (julian - 1721118.5f);
    double f = julian - 1721118.5f - jday;
    double a = (jday - 0.25) / 36524.25;
    // This adds back the century days that the Gregorian rule skips (the century count minus a
    // quarter of it), which turns jday into a continuous day count.
    int j = jday + ((int) a - (int) a / 4);
    int y = (int) ((j - 0.25) / 365.25);
    int d = j - (int) (365.25 * y);
    int m = (5 * d + 456) / 153;
    double day = d - (153 * m - 457) / 5 + f;
    if (m > 12) {
      m -= 12;
      y++;
    }
    // The fractional day is split into hours, minutes and seconds. The int casts below truncate
    // each part, so fractions of a second are dropped, and the Date is built in the default time
    // zone.
    double hr = 24. * (day % 1);
    double min = 60. * (hr % 1);
    double sec = 60. * (min % 1);
    
    return new Date(y - 1900, m - 1, (int) day, (int) hr, (int) min, (int) sec);
  }
  
  /**
   * Find and replace occurences of a substring in a given string.
   * @param base (non-null) The string to search in.
   * @param findStr (non-null) The string to search for.
   * @param replaceStr (non-null) The string to use as replacement.
   */
  public static String findReplace(String base, String findStr, String replaceStr){
    int start=0, next, len=findStr.length();
    
    // When there is no match, the same base object is returned and no buffer is built.
    if ((next = base.indexOf(findStr)) == -1){
      return base;
    }
    
    StringBuffer result = new StringBuffer();
    
    while(next != -1){
      // Copies the text between the end of the previous match and this one; two adjacent matches
      // have nothing between them.
      if (next != start){
        result.append(base.substring(start, next));
      }
      
      if (len > 0){
        result.append(replaceStr);
      }
      
      // The search resumes after the whole match, so matches never overlap: replacing "aa" in
      // "aaa" gives one replacement and keeps the final "a".
      start = next+len;
      next = base.indexOf(findStr, start);
    }
    
    // The text after the last match is appended only if there is any left.
    if (start < base.length()){
      result.append(base.substring(start));
    }
    
    return result.toString();
  }
  
  /**
   * Applies four passes in order: \ct; becomes ^, \pp; becomes |, \cma; becomes a comma, and
   * &quot; becomes a double quote. Each pass reads the output of the previous one, and null or
   * empty input is returned as is.
   */
  public static String doCharSubstitution(String base){
    final String[] escapeSeqs = {"\\ct;", "\\pp;", "\\cma;", "&quot;"};
    final String[] replaceChar  = {"^",  "|",  ",", "\""};
    
    int i, searchFrom, next;
    
    if (base == null || base.length() == 0){
      return base;
    }
    
    StringBuffer buffer=new StringBuffer();
    
    for (i=0; i < replaceChar.length; i++){
      searchFrom = 0;
      
      while ((next=base.indexOf(escapeSeqs[i], searchFrom)) > -1){
        
        buffer.append(base.substring(searchFrom, next));
        buffer.append(replaceChar[i]);
        
        searchFrom = next+escapeSeqs[i].length();
      }
      // The buffer holds text only when the current sequence was found. The tail is then added and
      // the result becomes the input of the next pass; with no match, base is left unchanged.
      if (buffer.length() > 0){
        buffer.append(base.substring(searchFrom));
        base = buffer.toString();
        buffer = new StringBuffer();
      }
    }
    
    return base;
  }
  
  /**
   * Needs a non-empty string, because charAt(0) throws on empty input. A value that starts and
   * ends with a digit and has no comma is returned as is, even "12 kg 5". Otherwise only digits,
   * '.', '-', 'E' and '+' are kept, so "$1,234.50" becomes "1234.50" and a lowercase e is dropped.
   */
  public static String stripNonNumeric(String valString){
    char c;
    StringBuffer sb;
    
    if ( !Character.isDigit(valString.charAt(0)) ||
    !Character.isDigit(valString.charAt(valString.length()-1)) ||
    (valString.indexOf(',') != -1) ){
      sb = new StringBuffer();
      
      int len = valString.length();
      for (int i=0; i < len; i++){
        if (Character.isDigit(c=valString.charAt(i)) ||
        c == '.' || c=='-' || c=='E' || c=='+'){
          sb.append(c);
        }
      }
      
      return sb.toString();
    }else {
      return valString;
    }
  }
  
  /**
   * Reads up to two leading style tags, strips them and appends a style suffix to the font name.
   * It returns {name, rest of text}: ("Arial", "<b><i>Hi") gives "Arial.bolditalic" and "Hi".
   */
  public static String[] pullFont(String fontName, String buffer){
    
    int style=Font.PLAIN;
    
    // Null text, or text of three characters or fewer, is left as it is, and the font name gets
    // ".normal".
    if (buffer != null && buffer.length() > 3){
      if (buffer.charAt(0) == '<' && buffer.charAt(2) == '>'){
        if (buffer.charAt(1) == 'b' || buffer.charAt(1) == 'B'){
          style = Font.BOLD;
        }else if (buffer.charAt(1) == 'i' || buffer.charAt(1) == 'I'){
          style = Font.ITALIC;
        }
        // Only a recognised tag is stripped on this first check, so "<u>text" keeps its tag and
        // stays plain.
        if (style > Font.PLAIN){
          buffer = buffer.substring(3);
        }
      }
      // two separate checks, to allow for bold italic
      if (buffer.charAt(0) == '<' && buffer.charAt(2) == '>'){
        if (buffer.charAt(1) == 'b' || buffer.charAt(1) == 'B') { // bold
          style |= Font.BOLD;
        } else if (buffer.charAt(1) == 'i' || buffer.charAt(1) == 'I') { // italic
          style |= Font.ITALIC;
        }
        if (style > Font.PLAIN) {
          buffer = buffer.substring(3);
        }
      }
    }
    
    // The four cases cover every combination of the two flags that the checks above can set.
    switch (style) {
      case Font.PLAIN:
        fontName += ".normal";
        break;
      case Font.BOLD:
        fontName += ".bold";
        break;
      case Font.ITALIC:
        fontName += ".italic";
        break;
      case Font.BOLD|Font.ITALIC:
        fontName += ".bolditalic";
        break;
    }
    
    return new String[]{fontName, buffer};
  }
  
  //----------------------------------------------------------------------------
  // String Building Methods
  //----------------------------------------------------------------------------
  
  public static String fillData(String template,
  HCDataInterface dataInterface,
  NodeInterface node){
    // With no locale text, a name that resolves nowhere prints as an empty string and an unset
    // value prints as "n/a".
    return fillData(template, dataInterface, node, null);
  }
  
  /**
   * Copies the template and replaces each outermost brace token with the text from
   * resolveDataToken. A token that contains braces is filled first, recursively, so its inner
   * tokens build the outer name. With rev resolving to 1234.6, "Sales: {int(rev)}" becomes "Sales:
   * 1,235" in a locale that groups with commas.
   */
  public static String fillData(String template,
  HCDataInterface dataInterface,
  NodeInterface node,
  String localeData){
    if (template == null) return template;
    
    int start, openBrace, end, nestCount, innerBraces, length = template.length();
    // braceAt holds the index of the last closing brace. Starting it at -1 makes the first copied
    // segment begin at index 0.
    int braceAt=-1;
    
    StringBuffer result=new StringBuffer();
    
    while(true){
      // Each round copies the literal text from just after the previous token up to the next '{'.
      start=++braceAt;
      if ((openBrace = template.indexOf('{', braceAt)) == -1){
        break;
      }
      
      result.append(template.substring(start, openBrace));
      
      end=openBrace;
      
      // Look until we reach closing bracket:
      nestCount=1;
      innerBraces=0;
      // Counts nesting so that "{a{b}c}" is one token. The loop stops on the matching '}' or at
      // the end of the template.
      while(nestCount > 0 && (++end != length)){
        if (template.charAt(end) == '{'){
          nestCount++;
          innerBraces++;
          continue;
        }
        if (template.charAt(end) == '}'){
          nestCount--;
          continue;
        }
      }
      
      if (end < length){
        braceAt=end;
      }else{  // unterminated, stop parsing
        // An unterminated token is dropped: the text from its '{' onward is not added to the
        // result, so "a {b" gives "a ".
        braceAt=-1;
        break;
      }
      
      // The name is the text strictly inside the braces; braceAt points at the closing '}'.
      String dataVarName = template.substring(openBrace+1, braceAt);
      
      if (innerBraces > 0){
        dataVarName=fillData(dataVarName, dataInterface, node, localeData);
      }
      
      // Now get value and append to result:
      result.append(resolveDataToken(dataVarName, dataInterface, node, localeData));
    }
    
    // braceAt is still 0 only when the template has no '{' at all, and then the template is
    // returned as it is. Otherwise braceAt sits just past the last token, and any trailing text is
    // appended.
    if (braceAt == 0)
      return template;
    else if (braceAt != -1) // append rest of string, if any:
      result.append(template.substring(braceAt));
    
    return result.toString();
  }
  
  /**
   * Turns one token into text. The token is either a plain name or a call such as int(name),
   * sigdigits(name,n), escape(name,\") or date(name,pattern), whose first argument is the name.
   * The value comes from node.getData first, and otherwise from the node value at the index that
   * dataInterface gives for the name. Any exception is printed as a parse error and yields an
   * empty string.
   */
  protected static String resolveDataToken(String dataName,
  HCDataInterface dataInterface,
  NodeInterface node,
  String localeData){
    int value_index;
    // POSITIVE_INFINITY means nothing was found. A NEGATIVE_INFINITY coming from the node means an
    // unset value. The two lead to different fallback texts below.
    double dvalue = Double.POSITIVE_INFINITY;
    String format = "";
    String[] otherParams = new String[]{dataName};
    int openParenPos     = dataName.indexOf("(");
    
    try{
      if (openParenPos > 0){
        int dotPos = dataName.indexOf(".");
        
        // A dot before the parenthesis makes this a non-function token, so it is put back
        // unchanged, braces included.
        if (dotPos > 0 && dotPos < openParenPos) {// denotes field name
          return "{"+dataName+"}";
        }
        int closeParenPos= dataName.indexOf(")", openParenPos);
        
        // function call?, identify and parse:
        format      = dataName.substring(0, openParenPos);
        // The arguments are split on commas: the first is the field name and the rest are options.
        // A missing ')' makes substring throw, which ends in the error path at the bottom.
        otherParams = parseStrings(dataName.substring(openParenPos+1, closeParenPos), ",", true,
        false);
        
      }
      
      // Fetch data from appropriate data store:
      Object dataFromTable;
      // Table data takes priority; the value index is consulted only when the node has no table
      // entry under the name.
      if ( (dataFromTable=node.getData(otherParams[0].trim())) != null ){ // Look it up in table?
        if (dataFromTable instanceof Double) {
          dvalue = ((Double)dataFromTable).doubleValue();
        } else if (dataFromTable.toString() != null &&
        (format.equals("sigdigits") || format.equals("sdigits"))){
          try{
            dvalue=new Double(dataFromTable.toString()).doubleValue();
          }catch (java.lang.NumberFormatException ne){}
        } else if (dataFromTable.toString() != null ){
          
          String value = dataFromTable.toString();
          StringBuffer sb = new StringBuffer(value);
          if (format.equals("escape")){
            // escape needs exactly the field and a two-character pair that starts with a
            // backslash. Every occurrence of the second character gets a backslash in front, so
            // a"b becomes a\"b.
            if (otherParams.length == 2 && otherParams[1].length() == 2 &&  otherParams[1].charAt(0)=='\\' ){
              char c = otherParams[1].charAt(1);
              for(int i=0; i < sb.length(); i++){
                if (sb.charAt(i) == c){
                  sb.insert(i, "\\");
                  i++; // don't recheck faux escaped char.
                }
              }
            } else {
              System.err.println("ERROR: menu action built-in, escape(), not called with valid arguments. Use: escape(attrname,\\\") or escape(attrname,\\')");
              // Throwing here lands in the outer catch, which prints the parse error and returns
              // an empty string.
              throw new Exception();
            }
            return sb.toString();
          } else if (format.equals("date")) {
            // The stored text must be month/day/year. The second argument is a SimpleDateFormat
            // pattern for the output, and text that does not parse goes to the error path.
            DateFormat parser = new  java.text.SimpleDateFormat( "MM/dd/yyyy");
            DateFormat formater = new  java.text.SimpleDateFormat( otherParams[1].trim());
            return formater.format(parser.parse(value));
          } else {
            return sb.toString();
          }
        }
      }else{  // Value by index?
        // With no table data, the name is resolved to a value index. -1 means unknown and leaves
        // dvalue at positive infinity.
        value_index = dataInterface.getValueIndex(otherParams[0]);
        
        if (value_index != -1){
          dvalue = node.getValue(value_index);
        }
      }
      
      if (dvalue != Double.NEGATIVE_INFINITY){
        if (dvalue == Double.POSITIVE_INFINITY) {
          if (localeData == null)
            return "";
          return localeData;
        }
        else if (format.equals("int")) {
          // int rounds half up through Math.round and prints no decimals, with locale grouping:
          // 2.5 gives 3 and -2.5 gives -2.
          return formatNumber((int)Math.round(dvalue), 0, true, true, true);
        }
        else if (format.equals("sigdigits") || format.equals("sdigits")) {
          // The second argument is passed on as the number of decimal places. An option that
          // starts with r holds a three-letter rounding mode followed by the count, as in rhu3. If
          // that count fails to parse, two truncated places are used. With no second argument, the
          // array access throws and the token resolves to an empty string.
          int sigdigitsOption = 2;
          if (otherParams[1].startsWith("r")){
            try{
              sigdigitsOption = Integer.parseInt(otherParams[1].substring(3).trim());
              return formatNumber_r(dvalue, sigdigitsOption, true, true,
              true, otherParams[1].substring(0, 3).trim());
            }
            catch (Exception ex) {
              return formatNumber(dvalue, 2, true, true, true);
            }
          }
          else
            sigdigitsOption = Integer.parseInt(otherParams[1].trim());
          return formatNumber(dvalue, sigdigitsOption, true, true, true);
        } else
          return formatNumber(dvalue, 2, true, true, true);
      } else{
        if (localeData == null)
          return "n/a";
        return localeData;
      }
    }catch (Exception ex){
    }
    // Reached only when an exception was caught above.
    System.err.println("ERROR: can't parse string: '"+dataName+"'");
    return "";
  }
  /**
   * This function does the formatting based on the 
   * locale specific grouping and decimal separator.
   *
   * @param dvalue                       The number to be displayed
   * @param decPlaces                    The number of places after the decimal point, to be displayed
   * @param expandSciNotation            Should scientific notation be written out in full?
   * @param localeDecimal                Should the locale specific decimal separator be used?
   * @param localeGrouping               Should the locale specific grouping separator be used?
   * @param roundingMode                 One of rhu, rhd, rhe, rup, rdn, rcl, rfl
   */
  public static String formatNumber_r(double dvalue,
  int decPlaces,
  boolean expandSciNotation,
  boolean localeDecimal, boolean localeGrouping,
  String roundingMode){
    // A ';' grouping character tells the worker overload not to group. When the locale decimal is
    // off, '.' is used and grouping, if enabled, switches to ',' so the two separators cannot
    // clash.
    DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
    char defaultDecSep = symbol.getDecimalSeparator();
    char defaultGroupSep = symbol.getGroupingSeparator();
    
    if (!localeGrouping)
      defaultGroupSep = ';';
    if (!localeDecimal) {
      defaultDecSep = '.';
      if (localeGrouping)
        defaultGroupSep = ',';
    }
    return formatNumber_r(dvalue, decPlaces, expandSciNotation,
    defaultDecSep,
    defaultGroupSep,
    roundingMode);
  }
  
  /**
   * Pads with zeros when there are too few decimals, rounds through BigDecimal with the given mode
   * when there are too many, then swaps in the decimal separator and inserts grouping every three
   * digits left of the point.
   */
  public static String formatNumber_r(double dvalue,
  int decPlaces,
  boolean expandSciNotation,
  char decSep,
  char groupSep,
  String roundingMode){
    String num = Double.toString(dvalue);
    
    if (expandSciNotation){
      num = removeSciNotation(num);
    }
    
    int sLen = num.length();
    int decPoint    = num.indexOf(".");
    int scientiPos  = num.indexOf('E');
    // sLen is cut at the exponent so that only mantissa digits after the point count as decimal
    // places.
    if (scientiPos != -1){  // don't count characters after sci notation
      int diff = sLen - scientiPos;
      sLen -= diff;
    }
    int currPlaces = (sLen - decPoint) - 1;
    String formatted = num;
    
    if (currPlaces < decPlaces){
      StringBuffer sb = new StringBuffer(formatted);
      
      for(int i=0; i < decPlaces-currPlaces; i++){
        sb.append('0');
      }
      formatted = sb.toString();
    }else if (currPlaces > decPlaces){
      // String.valueOf gives the shortest decimal text, so rounding works on the digits a user
      // sees: 2.345 with rhu and 2 places becomes 2.35.
      BigDecimal bd = new BigDecimal(String.valueOf(dvalue));
      
      // The modes are BigDecimal's ROUND_ constants: rup UP, rdn DOWN, rcl CEILING, rfl FLOOR,
      // rhu HALF_UP, rhd HALF_DOWN, rhe HALF_EVEN. Any other mode, or null, leaves the scale
      // unchanged and keeps all digits.
      if ("rhu".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_HALF_UP);
      else if ("rhd".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_HALF_DOWN);
      else if ("rhe".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_HALF_EVEN);
      else if ("rup".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_UP);
      else if ("rdn".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_DOWN);
      else if ("rcl".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_CEILING);
      else if ("rfl".equals(roundingMode))
        bd = bd.setScale(decPlaces, BigDecimal.ROUND_FLOOR);
      
      formatted = bd.toPlainString();
      // rounding may carry into a new integer digit, as 999.96 to 1000.0
      decPoint = formatted.indexOf('.');
      // With 0 places the plain string has no point, so grouping counts back from the end of the
      // string.
      if (decPoint < 0) decPoint = formatted.length();
    }
    
    // swap in locale specific decimal separator:
    if (decSep != '.'){
      formatted = formatted.replace('.', decSep);
    }
    
    // append any scientific notation:
    if (scientiPos != -1){
      String termStr = num.substring(scientiPos);
      formatted = formatted + termStr;
    }
    
    // Grouping starts three digits left of the point and inserts a separator every three digits,
    // stopping at the start or at a minus sign; -1234567.5 with 2 places becomes -1,234,567.50.
    // Working right to left keeps the indices still to be visited unaffected by each insertion.
    decPoint -= 3;
    if (groupSep != ';'){  // then use it (';' used because it is never a grouping character)
      while (decPoint > 0){
        if (formatted.charAt(decPoint-1) == '-'){
          break;
        }
        formatted = formatted.substring(0, decPoint)+groupSep+formatted.substring(decPoint);
        decPoint -= 3;
      }
    }
    return formatted;
  }
  
  /**
   * Uses a fixed '.' and ',' whatever the locale, and always expands scientific notation.
   */
  public static String formatNumber(double dvalue, int decPlaces){
    return formatNumber(dvalue, decPlaces, true, '.', ',');
  }
  
  /**
   * This function does the formatting based on the
   * locale specific grouping and decimal separator.
   *
   * @param dvalue                       The number to be displayed
   * @param decPlaces                    The number of places after the decimal point, to be displayed
   * @param expandSciNotation            Should scientific notation be written out in full?
   * @param localeDecimal                Should the locale specific decimal separator be used?
   * @param localeGrouping               Should the locale specific grouping separator be used?
   */
  public static String formatNumber(double dvalue,
  int decPlaces,
  boolean expandSciNotation,
  boolean localeDecimal, boolean localeGrouping){
    // Chooses the separators the same way as formatNumber_r above, then hands off to the
    // char-based worker.
    DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
    char defaultDecSep = symbol.getDecimalSeparator();
    char defaultGroupSep = symbol.getGroupingSeparator();
    
    if (!localeGrouping)
      defaultGroupSep = ';';
    if (!localeDecimal) {
      defaultDecSep = '.';
      if (localeGrouping)
        defaultGroupSep = ',';
    }
    return formatNumber(dvalue, decPlaces, expandSciNotation,
    defaultDecSep,
    defaultGroupSep);
  }
  
  /**
   * Unlike formatNumber_r, extra decimals are cut off rather than rounded, and 0 places drops the
   * point and every decimal: 1234.99 gives 1234.
   */
  public static String formatNumber(double dvalue,
  int decPlaces,
  boolean expandSciNotation,
  char decSep,
  char groupSep){
    String num = Double.toString(dvalue);
    
    if (expandSciNotation){
      num = removeSciNotation(num);
    }
    
    int sLen = num.length();
    int decPoint    = num.indexOf(".");
    int scientiPos  = num.indexOf('E');
    if (scientiPos != -1){  // don't count characters after sci notation
      int diff = sLen - scientiPos;
      sLen -= diff;
    }
    int curPlaces = (sLen - decPoint) - 1;
    String formatted = num;
    
    if (decPlaces == 0){
      formatted = num.substring(0, decPoint);
    } else if (curPlaces < decPlaces){
      StringBuffer sb = new StringBuffer(formatted);
      
      for(int i=0; i < decPlaces-curPlaces; i++){
        sb.append('0');
      }
      formatted = sb.toString();
    }else if (curPlaces > decPlaces){
      // sLen-curPlaces equals decPoint+1, the index just after the point, so keeping decPlaces
      // more characters truncates the value.
      formatted = formatted.substring(0, (sLen-curPlaces)+decPlaces);
    }
    
    // swap in locale specific decimal separator:
    if (decSep != '.'){
      formatted = formatted.replace('.', decSep);
    }
    
    // append any scientific notation:
    if (scientiPos != -1){
      String termStr = num.substring(scientiPos);
      formatted = formatted + termStr;
    }
    
    decPoint -= 3;
    if (groupSep != ';'){  // then use it (';' used because it is never a grouping character)
      while (decPoint > 0){
        if (formatted.charAt(decPoint-1) == '-'){
          break;
        }
        formatted = formatted.substring(0, decPoint)+groupSep+formatted.substring(decPoint);
        decPoint -= 3;
      }
    }
    return formatted;
  }
  
  /**
   * Removes scientific notation from numbers.  For example, 2.47E-5 becomes 0.0000247
   */
  public static String removeSciNotation(String val){
    int sciPos = val.indexOf('E');
    
    if (sciPos == -1)
      return val;
    
    String coEffString = val.substring(0, sciPos);
    int dec = coEffString.indexOf('.');
    int exp = Integer.parseInt(val.substring(sciPos+1));
    int cPlaces = (coEffString.length()-(dec+1));
    StringBuffer res = new StringBuffer();
    int i;
    
    // For a negative exponent, the single leading digit and the decimals are joined and -exp-1
    // zeros are put in front, then "0." and any minus sign. Trace: "2.47E-5" gives "247", then
    // "0000247", then "0.0000247". This relies on exactly one digit before the point, which is the
    // form Double.toString produces.
    if ( exp < 0){
      res.append(coEffString.substring(dec+1));
      res.insert(0, coEffString.charAt(dec-1));
      exp++;
      while ( exp < 0){
        res.insert(0, '0');
        exp++;
      }
      res.insert(0, "0.");
      if (coEffString.charAt(0) == '-'){
        res.insert(0, '-');
      }
    }else{
      // For a non-negative exponent, the point moves right by exp digits and zeros fill in when
      // the decimals run out, ending in ".0" if none are left. Trace: "1.234E7" gives
      // "12340000.0".
      res.append(coEffString.substring(0,dec));
      String decPoints = coEffString.substring(dec+1);
      i=0;
      while(i < cPlaces && i < exp)res.append(decPoints.charAt(i++));
      while(i < exp){
        res.append('0');
        i++;
      }
      res.append('.');
      if (i < cPlaces){
        res.append(decPoints.substring(i));
      }else
        res.append('0');
    }
    return res.toString();
  }
  
  /**
   * Recursively expands the text between the first '{' and the last '}', innermost first. If the
   * result is a call whose name contains a dot, such as menu.handler(a,b), the applet runs it and
   * its returned text replaces the braces. Text without braces is returned unchanged, and a '{'
   * needs a '}' after it.
   */
  protected static String expandActiveMenuAction(String rule,  FieldApplet applet, Node clickedNode,
  GroupNode clickedGroup)
  throws ParseException {
    if (rule==null) {
      throw new ParseException("ERROR: ActiveMenuAction: no action to take", 0);
    }
    int openBrace = rule.indexOf('{');
    if (openBrace==-1) {
      return rule;
    }
    int lastCloseBrace = rule.lastIndexOf('}');
    String expanded = expandActiveMenuAction(rule.substring(openBrace+1, lastCloseBrace),
    applet, clickedNode, clickedGroup);
    if (expanded != null) { // expand first
      int openParen = expanded.indexOf("(");
      // Expanded text that is not a call replaces the braces unchanged; a call with no dot in its
      // name is rejected with a ParseException.
      if (openParen > 0) {
        int closeParen = expanded.lastIndexOf(")");
        String name = expanded.substring(0,openParen);
        String params = expanded.substring(openParen+1,closeParen);
        int dotIndex = name.indexOf(".");
        // The handler receives the full name, the dot position and the comma-separated arguments,
        // which parseStrings trims.
        if (dotIndex > 0) {// denotes menuClassName/handler
          expanded = applet.handleActiveMenuAction(name, dotIndex, parseStrings(params, ","),
          clickedNode, clickedGroup);
        }
        else
          throw new ParseException("ERROR: ActiveMenuAction: action not understood: '"+rule+"'", 0);
      }
    }
    // The braces themselves are removed; only the text before them, the expansion and the text
    // after them remain.
    return rule.substring(0, openBrace)+expanded+rule.substring(lastCloseBrace+1);
  }
  
  /**
   * Splits on each occurrence of the separator. Empty fields between adjacent separators are kept,
   * and a trailing empty field is dropped: "a,,b," gives [a, "", b] and ",a" gives ["", a]. Null
   * input gives null, and an empty string gives an empty array.
   */
  public static String[] stringSplit(String val, char split) {
    
    if (val == null || val.length() < 0) { return null; }
    
    char[] charA = val.toCharArray();
    StringBuffer sBuff = new StringBuffer();
    Vector vec = new Vector();
    for(int i=0; i < charA.length; i++){
      if (charA[i] == split){
        if (sBuff.length() > 0){
          vec.addElement(sBuff.toString());
        } else {
          vec.addElement("");
        }
        sBuff = new StringBuffer();
      } else {
        sBuff.append(charA[i]);
      }
    }
    if (sBuff.length() > 0){
      vec.addElement(sBuff.toString());
    }
    
    String[] res = new String[vec.size()];
    for(int i=0; i < res.length; i++){
      res[i] = (String) vec.elementAt(i);
    }
    return res;
  }
  
  /**
   * A char delimiter runs the tokenizer with its ignore-white-space flag set, while the String
   * overload below clears it; both trim every token.
   */
  public static String[] parseStrings(String dataLine, char delim) {
    return parseStrings(dataLine, String.valueOf(delim), true,
    true); // trim
  }
  
  public static String[] parseStrings(String dataLine, String delim) {
    return parseStrings(dataLine, delim, false,
    true); // trim
  }
  
  public static String[] parseStrings(String dataLine,
  String delim,
  boolean ignoreWhiteSpace,
  boolean trimTokens) {
    
    // Null or empty input yields an empty array rather than null.
    if (dataLine == null || dataLine.length() == 0) {
      String[] names = {};
      return names;
    }
    
    FastStringTokenizer st = new FastStringTokenizer(dataLine, delim,
    ignoreWhiteSpace);
    
    FastVector vec = new FastVector(20,10);
    
    if (trimTokens) {
      while(st.hasMoreTokens())
        vec.addElement(st.nextToken().trim());
    }
    else
      while(st.hasMoreTokens())
        vec.addElement(st.nextToken());
    
    String[] names = new String[vec.size()];
    vec.copyInto(names);
    
    return names;
  }
  
  /**
   * Converts the state of a field applet to a JSON array; null entries become empty strings.
   */
  public static JSONArray fieldStateToJSON(Object[] state) {
    // Null entries become empty strings so that every position keeps its index, String[] entries
    // become nested arrays, and anything else is put as it is.
    if (state==null) return null;
    JSONArray jArray = new JSONArray();
    try {
      for (int i=0; i<state.length; i++) {
        if (state[i]==null)
          jArray.put("");
        else if (state[i] instanceof String[]) {
          JSONArray jSubArray = new JSONArray();
          String[] items = (String[])state[i];
          for (int k=0; k<items.length; k++) {
            jSubArray.put(items[k]);
          }
          jArray.put(jSubArray);
        }
        else {
          jArray.put(state[i]);
        }
      }
    } catch (Exception jex) {
      // After a JSON error the stack trace is printed and the entries added so far are still
      // returned.
      jex.printStackTrace();
    }
    return jArray;
  }
  
  /**
   * Converts a state to a JSON array; null entries are skipped and hashtables become JSON objects.
   */
  public static JSONArray stateToJSON(Object[] state) {
    if (state==null) return null;
    JSONArray jArray = new JSONArray();
    try {
      for (int i=0; i<state.length; i++) {
        // Null entries are skipped, so later entries move down and no longer match their input
        // index.
        if (state[i]==null)
          continue;
        else if (state[i] instanceof String[]) {
          JSONArray jSubArray = new JSONArray();
          String[] items = (String[])state[i];
          for (int k=0; k<items.length; k++) {
            jSubArray.put(items[k]);
          }
          jArray.put(jSubArray);
        } else if (state[i] instanceof FastHashtable) {
          
          // Keys are turned into JSON object names with String.valueOf.
          JSONObject jObj = new JSONObject();
          FastHashtable table = (FastHashtable)state[i];
          Enumeration keys = table.keys();
          while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            Object v = table.get(k);
            // Object[] values are wrapped in a JSONArray; other values are put unchanged.
            if (v instanceof Object[]) {
              jObj.put(String.valueOf(k), new JSONArray(v));
            }
            else
              jObj.put(String.valueOf(k), v);
          }
          jArray.put(jObj);
        }
        else {
          jArray.put(state[i]);
        }

      }
    } catch (Exception jex) {
      jex.printStackTrace();
    }
    return jArray;
  }
  
  /**
   * Parses json.toString(), so a JSONObject and its text both work. Nested arrays become String[]
   * through toList, and nested objects become tables. A parse error is printed and yields an
   * empty, non-null table.
   */
  public static FastHashtable toMap(Object json) {
    if (json==null) return null;
    FastHashtable state = null;
    try {
      state = new FastHashtable(7);
      // The input is read back from its text, so a nested JSONObject passed in by the loop is
      // serialised and parsed again.
      JSONObject jObj = new JSONObject(json.toString());
      Iterator jKeys = jObj.keys();
      while (jKeys.hasNext()) {
        String key = (String)jKeys.next();
        Object val = jObj.get(key);
        // Nested arrays go through toList, so each element becomes its string form; an object
        // inside such an array stays as JSON text.
        if (val instanceof JSONArray)
          val = toList((JSONArray)val);
        else if (val instanceof JSONObject)
          val = toMap((JSONObject)val);
        state.put(key, val);
      }
    } catch (Exception jex) {
      jex.printStackTrace();
    }
    return state;
  }
  
  public static String[] toList(Object json) {
    // Prints its input to standard output on every call.
    System.out.println("toList json=" + json);
    if (json==null) return null;
    String[] state = null;
    try {
      JSONArray jArray = null;
      try {
        jArray = new JSONArray(json.toString());
      }catch (Exception jex1) {
        jex1.printStackTrace();
        return null;
      }
      if (jArray.length()==0) {
        return new String[0];
      }
      state = new String[jArray.length()];
      String type = null;
      for (int i=0; i<state.length; i++) {
        Object v = jArray.get(i);
        // JSON null, and the literal text "null", both become a Java null; every other element
        // becomes String.valueOf, so numbers turn into text such as "3".
        if (v==null || String.valueOf(v).equals("null"))
          state[i] = null;
        else
          state[i] = String.valueOf(v);
      }
    } catch (Exception jex) {
      // An error inside the loop is printed, and the partly filled array is returned with null
      // left in the unfilled slots.
      jex.printStackTrace();
    }
    
    return state;
  }
  
  /**
   * Converts a JSON string to a state array; nested arrays become string lists and objects become hashtables.
   */
  public static Object[] jsonToState(Object json) {
    // Returns null on null input, on a parse failure or on any error in the loop. An empty JSON
    // array gives an empty String[], not an Object[]. Each converted element is printed to
    // standard output.
    if (json==null) return null;
    Object[] state = null;
    try {
      System.out.println("jsonToState: json = " + json);
      JSONArray jArray = null;
      try {
        jArray = new JSONArray(json.toString());
      }catch (Exception jex1) {
        jex1.printStackTrace();
        return null;
      }
      if (jArray.length()==0) {
        return new String[0];
      }
      state = new Object[jArray.length()];
      String type = null;
      for (int i=0; i<state.length; i++) {
        Object v = jArray.get(i);
        // With org.json, a JSON null arrives as an object whose text is "null", which the later
        // check turns into a Java null.
        if (v==null)
          state[i] = null;
        else if (v instanceof JSONArray)
          state[i] = toList((JSONArray)v);
        else if (v instanceof JSONObject)
          state[i] = toMap(v);
        else if (String.valueOf(v).equals("null"))
          state[i] = null;
        else
          state[i] = String.valueOf(v);
        System.out.println("jsonToState: result[" + i + "] = " + state[i]);
      }
    } catch (Exception jex) {
      jex.printStackTrace();
      return null;
    }
    
    return state;
  }
  
  /**
   * Converts a JSON string to a field state array.
   * Unlike jsonToState, nested JSON objects are not converted to hashtables.
   */
  public static Object[] jsonToFieldState(Object json) {
    // Same flow as jsonToState, except that a nested object falls through to String.valueOf and
    // ends up as its JSON text.
    if (json==null) return null;
    Object[] state = null;
    try {
      System.out.println("jsonToFieldState: " + json);
      JSONArray jArray = null;
      try {
        jArray = new JSONArray(json.toString());
      } catch (Exception jex1) {
        jex1.printStackTrace();
        return null;
      }
      if (jArray.length()==0) {
        return new String[0];
      }
      state = new Object[jArray.length()];
      String type = null;
      for (int i=0; i<state.length; i++) {
        Object v = jArray.get(i);
        if (v==null)
          state[i] = null;
        else if (v instanceof JSONArray) {
          state[i] = toList((JSONArray)v);
        }
        else if (String.valueOf(v).equals("null"))
          state[i] = null;
        else
          state[i] = String.valueOf(v);
      }
    } catch (Exception jex) {
      jex.printStackTrace();
      return null;
    }
    
    return state;
  }
}
