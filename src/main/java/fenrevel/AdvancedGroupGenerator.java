/*
 * Parses group definitions from applet parameters into a tree of GroupDefinition objects and turns
 * a named definition into a root GroupNode. init builds each listed root with
 * createGroupDefinition, which recursively builds and caches the sub-groups its entries name. It
 * stores the name-to-definition table in applet.settings under Statics.GROUP_DEFINITIONS, and
 * buildGroupTree reads that table back, so init has to run first. Auto-enumerated groups are
 * refilled from their attribute's enumerations each time a tree is built. The class also parses
 * menu action and menu item strings and defers group membership to GroupDefinition.isInGroup.
 */
package fenrevel;

import java.awt.Color;
import java.awt.Image;
import java.text.SimpleDateFormat;

public class AdvancedGroupGenerator implements GroupDefinitionInterface
{
  static final String GROUP_TYPE = "GROUP";

  int groupCount;

  public AdvancedGroupGenerator()
  {
  }

  @Override
  public void init(String groupDefString, FieldApplet applet, Macro macro) throws Exception
  {
    // Root names are split on '|' and trimmed; each root is built with rootDef true so it takes
    // the applet-wide defaults, and all roots and their sub-groups share one table.
    FastStringTokenizer groupDefStrTok = new FastStringTokenizer(groupDefString, "|");
    FastHashtable groupDefsList = new FastHashtable(21);
    String nextGroupName = null;

    while (groupDefStrTok.hasMoreTokens())
    {
      try
      {
        nextGroupName = groupDefStrTok.nextToken().trim();
        groupDefsList.put(nextGroupName ,createGroupDefinition(nextGroupName, applet, true, groupDefsList, macro, null));
      }
      catch (Exception e)
      {
        // A failure anywhere below, even in a nested sub-group, is rethrown with this root's name
        // in front, so the message shows which root led to it.
        throw new Exception("problem in group definition for '" + nextGroupName + "': " + e.getMessage());
      }
    }

    applet.settings.put(Statics.GROUP_DEFINITIONS,groupDefsList);
  }

  @Override
  public void addGroupCell(String cellDef, Node node)
  {
    System.err.println("ERROR: AdvancedGroupGenerator doesn't support group cells with additional data");
  }

  private GroupDefinition createGroupDefinition(String groupName, FieldApplet applet, boolean rootDef,
                      FastHashtable groupDefsList, Macro macro, GroupDefinition parentDef) throws Exception
  {
    // The definition text comes from the parameter tm.group.<name>, so a group named size reads
    // tm.group.size; a missing parameter stops parsing.
    String      groupDefStr = applet.getParameter("tm.group." + groupName);
    GroupDefinition groupDef;
    String      groupAttr;
    int         groupAttrType;

    if (groupDefStr == null)
      throw new Exception("No group definition for '" + groupName + "'");

    if (macro != null)
      groupDefStr = macro.applyTo(groupDefStr);

    // Element 0 is the attribute spec and each later element is one child entry, so 'size|a|b'
    // gives a count of 2.
    String[] nextGroupDefVec = Statics.parseStrings(groupDefStr, "|");
    int nextGroupVals = nextGroupDefVec.length - 1;

    // An auto_enum group is marked by a size of -1.  Its single entry holds the
    // prefix and suffix around the {AUTO_ENUM_LIST} marker.
    if (nextGroupVals == 1 && nextGroupDefVec[1].indexOf("{AUTO_ENUM_LIST}") != -1)
    {
      nextGroupVals = -1;
    }

    groupDef = new GroupDefinition(groupName,nextGroupVals);

    if( rootDef )
    {
      // Only roots load defaults from applet.settings; sub-groups built recursively pass false and
      // skip this.
      groupDef.setDefaults(applet.settings);
    }

    groupAttr = null;

    int firstSepIdx = nextGroupDefVec[0].indexOf(';');

    // The attribute name is separated from its options by the first ';'.
    if( firstSepIdx > 0 )
    {
      // Any second ';' is rejected, so 'size;opt' splits into attribute 'size' and options 'opt'
      // while 'size;opt1;opt2' throws.
      if( nextGroupDefVec[0].indexOf(';', firstSepIdx + 1) > 0)
        throw new Exception("parse error in '" + nextGroupDefVec[0] + "' - invalid formatting in group definition");

      groupDef.setOptions(nextGroupDefVec[0].substring(firstSepIdx + 1), applet, this);
      groupDef.setCompareVals(nextGroupDefVec[0].substring(0, firstSepIdx), applet);
      groupAttr   = nextGroupDefVec[0].substring(0,firstSepIdx);
    }
    else
    {
      groupDef.setCompareVals(nextGroupDefVec[0],applet);
      groupAttr   = nextGroupDefVec[0];
    }

    groupAttrType = -1;

    // The attribute NONE and auto_enum groups skip the data type lookup and leave groupAttrType at
    // -1; any other attribute must be known to the applet.
    if (!groupAttr.equalsIgnoreCase("NONE") && nextGroupVals != -1)
    {
      DataTypeInterface attrDataType = applet.getDataType(groupAttr);
      if (attrDataType == null)
      {
        throw new Exception("Invalid group definition \"" + groupName + "\": unknown attribute \"" + groupAttr + "\"");
      }
      groupAttrType = attrDataType.getType();
    }

    if (groupDef.autoEnum)
    {
      int enumListStart = nextGroupDefVec[1].indexOf("{AUTO_ENUM_LIST}");
      groupDef.enumPrefix = nextGroupDefVec[1].substring(0, enumListStart);
      groupDef.enumSuffix = nextGroupDefVec[1].substring(enumListStart + 16);  // length of {AUTO_ENUM_LIST}
    }
    else if (groupAttrType == TreeMapData.DATE)
    {
      // If the group attribute is a "date" type, we must require the tm.group.dateformat.ATTR
      // param. If not, terminate.
      String groupDateFormat = applet.getParameter("tm.group.dateformat." + groupAttr);

      if (groupDateFormat != null && groupDateFormat.trim().length() > 0)
      {
        try
        {
          // SimpleDateFormat throws on an invalid pattern, which is reported as an invalid
          // tm.group.dateformat parameter.
          groupDef.setDateFormat(new SimpleDateFormat(groupDateFormat));
        }
        catch (Exception e)
        {
          throw new Exception(
            "Error in group definition for " + groupName + ": " + "Must include a valid " +
            "date format string for groups using DATE typed attributes. The param \"" +
            "tm.group.dateformat." + groupAttr + "\" is not a valid date format string.");
        }

     }
      else
      {
        throw new Exception(
          "Error in group definition for " + groupName + ": " +
          "Must include a date format string for groups using DATE typed attributes. " +
          "Param needed: <param name=\"tm.group.dateformat." + groupAttr +
          "\" value=\"{date_format_string}\">");
      }
   }

    int           groupDefIdx = 1;
    GroupDefinition     nextGroupDef = null;
    int           childSepIdx;
    String        subgroupName = null;

    // For each group definition ...
    while( groupDefIdx < nextGroupDefVec.length  && nextGroupVals > 0 )
    {
      try {
        String def = nextGroupDefVec[groupDefIdx];

        // Parse it.
        childSepIdx = def.indexOf(';');
        // An entry with no ';', starting with ';', or naming NONE, gets a null child definition. The
        // text after the first ';' becomes the child's definition at zero-based index groupDefIdx - 1.
        if( childSepIdx > 0) subgroupName = def.substring(0, childSepIdx);
        nextGroupDef = (childSepIdx > 0 && !"NONE".equals(subgroupName)) ?
           (GroupDefinition)groupDefsList.get(subgroupName) : null;

        // Reuse a sub-group that is already defined; otherwise build it
        // recursively and store it.
        if ( nextGroupDef == null && childSepIdx > 0 && !"NONE".equals(subgroupName) )
        {
          // A sub-group not yet in the shared table is built with rootDef false and cached, so
          // later entries naming it reuse the same object.
          nextGroupDef = createGroupDefinition(subgroupName, applet, false, groupDefsList, macro, groupDef);
          groupDefsList.put(subgroupName, nextGroupDef);
        }

        // Next child def
        groupDef.addDefinition( groupDefIdx - 1, nextGroupDef,
           def.substring(childSepIdx + 1), applet);
        groupDefIdx++;

      } catch( Exception e ) {
        e.printStackTrace();
        // The failing entry text joins the message before the caller adds its own context.
        throw new Exception("parse error in '" + nextGroupDefVec[groupDefIdx] + "': " + e );
      }
    }

    return( groupDef );
  }

  /**
   * Fills an auto_enum definition with one entry per enumeration of its first attribute plus a
   * catch-all, all without child definitions. With enumerations red and blue and prefix 'Color ',
   * reset sizes it to 3, then entries 0 and 1 are 'Color red;;EQ;red' and 'Color blue;;EQ;blue'
   * and entry 2 is 'Color other;;ELSE'.
   */
  public static void buildAutoEnumGroup(GroupDefinition groupDef, FieldApplet applet) throws Exception
  {
    DataTypeInterface attrDataType = applet.getDataType(groupDef.attributes[0]);
    String[] compVals = attrDataType.getEnumerations();
    groupDef.reset(compVals.length + 1);

    int i;
    for (i = 0; i < compVals.length; i++)
    {
      groupDef.addDefinition(
        i, null,
        groupDef.enumPrefix + compVals[i] + groupDef.enumSuffix + ";;EQ;" + compVals[i],
        applet);
    }

    groupDef.addDefinition(
      i, null,
      groupDef.enumPrefix + "other" + groupDef.enumSuffix + ";;ELSE",
      applet);
  }

  @Override
  public GroupNode buildGroupTree(String groupName, FieldApplet applet) throws Exception
  {
    FastHashtable settings = applet.settings;
    FastHashtable groupDefsList =(FastHashtable) settings.get(Statics.GROUP_DEFINITIONS);

    // A name missing from the table is built without a macro and cached, so later calls reuse it.
    GroupDefinition groupDef = (GroupDefinition) groupDefsList.get(groupName);

    if (groupDef == null)
    {
      groupDef = createGroupDefinition(groupName, applet, true, groupDefsList, null, null);
      groupDefsList.put(groupName, groupDef);
    }

    if (groupDef.autoEnum)
    {
      // Rebuilt on each call, so entries follow the attribute's current enumerations.
      buildAutoEnumGroup(groupDef, applet);
    }

    GroupNode rootGroupNode;

    FastHashtable groupLevels = new FastHashtable(23);
    FastHashtable labelVals = new FastHashtable(3);

    if( groupDef == null )
    {
      System.err.println("WARNING: no group value");
      labelVals.put("TITLE" , "No Grouping");

      rootGroupNode = new GroupNode(
        applet.treeData, labelVals,
        (String) settings.get(Statics.GROUP_LABEL), null, null,
        (Color) settings.get(Statics.GROUP_COLOR),
        ((Integer)settings.get(Statics.GROUP_COLOR_RANGE)).intValue(),
        ((Integer)settings.get(Statics.GROUP_BORDER_WIDTH)).intValue(),
        (Color) settings.get(Statics.GROUP_BORDER_COLOR),
        (Color) settings.get(Statics.GROUP_LABEL_COLOR),
        ((Integer)settings.get(Statics.GROUP_PADDING)).intValue(),
        ((Integer)settings.get(Statics.GROUP_FONT)).intValue(),
        null,
        0,
        (Color) settings.get(Statics.HILIGHT_COLOR),
        (Color) settings.get(Statics.GROUP_FLAGS));
    }
    else
    {
      // The root group's title is the group definition name.

      labelVals.put("TITLE", groupDef.name);
      rootGroupNode = new GroupNode(
        applet.treeData, labelVals, groupDef.label,null, null,
        groupDef.color,
        groupDef.colorRange,
        groupDef.borderWidth,
        groupDef.borderColor,
        groupDef.labelColor,
        groupDef.padding,
        groupDef.font,
        groupDef.fontMetrics,
        groupDef.icon,
        groupDef.hoverColor,
        groupDef.flags);

      // buildGroupLevel gets the root node and a fresh groupLevels table; the strings it returns
      // become the node's compareValues, which getCompareValues hands out.
      rootGroupNode.compareValues = groupDef.buildGroupLevel(rootGroupNode ,applet, groupLevels);
    }
    return rootGroupNode;
  }

  @Override
  public String[] getCompareValues( GroupNode groupNode)
  {
    return( groupNode.compareValues );
  }

  @Override
  public boolean isInGroup(double[] atnVals, GroupNode groupNode)
  {
  //empty atnVals are always in the group
    return atnVals.length == 0 ? true : GroupDefinition.isInGroup( atnVals, groupNode );
  }

  @Override
  public String[] parseMenuActions( String action )
  {
    if( action == null)
      return( null );

    String[] actions;

    actions = Statics.parseStrings(action, "|");

    for( int i = 0; i < actions.length; i++ )
      actions[i] = ( actions[i].length() == 0 || actions[i].equals("NULL")) ? null : actions[i];

    return( actions );
  }

  @Override
  public Object[] parseMenuItems(String str, FieldApplet applet) throws Exception
  {
    String[] items = null;
    Image img = null;
    Image hovImg = null;
    Color[] colors = null;
    Object[] result;

    try {
      // An item may carry one suffix after a backtick: 'i' plus a path for the icon, 'I' plus a
      // path for the hover icon, or 'c' plus one or two hex RGB values. Icons and colors are
      // single values for the whole list, so a later item's suffix overwrites an earlier one.
      FastStringTokenizer st = new FastStringTokenizer(str.trim(),"|");

      items = new String[st.countTokens()];
      colors = new Color[2];

      for( int i = 0; i < items.length; i++ )
      {
        String fullItem = st.nextToken();
        int auxIdx = fullItem.indexOf("`");
        if (auxIdx < 0)
          items[i] = fullItem.trim();
        else
        {
          items[i] = fullItem.substring(0, auxIdx).trim();
          String auxStr = fullItem.substring(auxIdx + 1);
          if (auxStr.charAt(0) == 'i') //icon specified
          {
            img = applet.loadImage(auxStr.substring(1));
          }
          else if (auxStr.charAt(0) == 'c') //color specified
          {
            FastStringTokenizer auxSt = new FastStringTokenizer(auxStr.substring(1), ",");
            // Read as hexadecimal RGB, so 'cFF0000,0000FF' sets colors[0] to red and colors[1] to
            // blue; with one value colors[1] stays null.
            colors[0] = new Color(Integer.parseInt(auxSt.nextToken().trim(), 16));
            if (auxSt.hasMoreTokens())
              colors[1] = new Color(Integer.parseInt(auxSt.nextToken().trim(), 16));
          }
          else if (auxStr.charAt(0) == 'I') //hover icon specified
          {
            hovImg = applet.loadImage(auxStr.substring(1));
          }
        }
      }
      result = new Object[4];
      result[0] = items;
      result[1] = img;
      result[2] = colors;
      result[3] = hovImg;
    } catch( Exception e ) {
      // Any parse problem, such as a non-hex color or a backtick with nothing after it, becomes
      // one message quoting the whole definition.
      throw new Exception( "bad menu_item definition in: " + str);
    }
    return( result );
  }

} //-- end of class AdvancedGroupGenerator
