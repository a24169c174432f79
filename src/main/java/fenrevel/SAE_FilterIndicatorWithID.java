package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

/**
 *  This class handles rendition of a single filter or indicator, handling all
 *  of the action for the control. Any given SAEfilter_indicator may have many
 *  options for the user to choose in the filter/indicator to choose from.
 */

public class SAE_FilterIndicatorWithID extends SAE_FilterIndicator
{

    /* controlType
       1 = static text
       2 = combo
       3 = text field(expected to have only one value)
       4 = list
       5 = advanced combo
       */
    int messageKind = 0;
    /**
     * An update mask must contain all of these bits for subscribesTo to answer true.
     */
    int subscriptionMask2 = NotifyMessage.CODE;
    int controlType2;
    // the applet for various support and callback
    SupportApplet applet2 = null;
    // a reference to the datanterface associated with this applet
    // may be NULL
    HCDataInterface dataInterface2 = null;
    // the master control
    Component control = null;
    Checkbox checkBox;
    // the table of option values for the filter/indicator
    // each contains a FilterSpec object
    FastHashtable optionTable;
    // the names for the options shown to the user in the various controls
    FastVector names = new FastVector(15, 10);
    FastVector cachedValues = new FastVector(15, 10);
    // a list of images for the filter/indicator used
    // with images for buttons (indicator) and
    // potentially images for the popup menu/combobox
    FastVector images2 = new FastVector(15, 10);
    // option image names, index-aligned with images2
    FastVector imagePaths2 = new FastVector(15, 10);
    // the default option and color for the control
    String defaultOption;
    Color color2;
    // checkbox group name, null means ungrouped
    String groupName;

    // filter group name
    String groupSpecName;
    // filter sub-group name
    String groupSubName = null;
    // value for list multi-select operator
    String multiSelectOp2 = null;
    boolean isIndicator; // else it's a filter
    // sometimes the label for the control is initially checked
    boolean checkInitial = true;
    // only for LIST controls
    boolean multiSelect = false;
    // the options for this spec are filled in asynchronously by a PostOffice callback
    boolean autoEnum2 = false;
    // where on the data object to draw the image
    int indicatorLocation2;
    // image path, written into the control spec
    String imagePath2;

    protected SAE_FilterIndicatorWithID()
    {
    }

    /**
     * Cleared for TEXT controls and auto-enum specs. It decides whether each option spec carries
     * an id token and whether the state includes option_id.
     */
    private boolean hasOptionIds = true;

    Rectangle bounds2 = null;
    Rectangle checkBounds2 = null;
    /**
     * Hit area for mouseIn. It is cleared when TEXT, combo or LIST controls are given two
     * rectangles.
     */
    Rectangle hitBounds = null;
    /**
     * Area of the label image, resized to the image in paint.
     */
    Rectangle labelBounds = null;

    /**
     * The last trimmed text posted from the text field.
     */
    String lastText2 = "";

    /**
     * Set from defaultOption when an EQ, SET or HASTEXT option is parsed, unless defaultOption is
     * NODATA. It is the text field's starting text.
     */
    String initialText = "";

    /**
     * These values match the controlType list above.
     */
    public static final int FILTER_STATIC = 1;
    public static final int FILTER_COMBO = 2;
    public static final int FILTER_TEXT = 3;
    public static final int FILTER_LIST = 4;
    public static final int FILTER_ADVCOMBO = 5;

    /**
     * Builds an indicator/filter for the support panel, using the parameters
     * from the provided spec String.
     *
     *@param  applet     the applet for callback and resource support
     *@param  tracker    the media tracker for image loading
     *@param  name       name for MEWizard to use to identify this object
     *@param  filterSpec         the spec for creating this indicator
     *@param  isIndicator        true if this is an indicator, false if its a
     *      filter
     */
    public SAE_FilterIndicatorWithID(SupportApplet applet, MediaTracker tracker, String name, String filterSpec, boolean isIndicator)
    {
        // Without an applet or a spec the object is left empty.
        if(applet == null || filterSpec == null)
            return;
        dataInterface2 = applet.getHCDataInterface();

        saeId = getSAEid();
        elementName = name;
        applet2 = applet;
        this.isIndicator = isIndicator;

        // parse the spec, got it or die
        String result = parseSpec(applet, tracker, filterSpec);
        // On a parse error no control or checkbox is created.
        if(result != null)
        {
            System.err.println("ERROR: SupportApplet: " + name + ": " + result);
            return;
        }

        if(controlType2 == FILTER_COMBO)
            control = addComboControl(applet, names, defaultOption, bounds2, autoEnum2);
        else if(controlType2 == FILTER_ADVCOMBO)
            control = addAdvComboControl(applet, names, defaultOption, bounds2, autoEnum2);
        else if(controlType2 == FILTER_LIST)
            control = addListControl(applet, names, defaultOption, bounds2, multiSelect);
        else if(controlType2 == FILTER_TEXT)
            control = addTextFieldControl(applet, initialText, bounds2);
        else if(controlType2 == FILTER_STATIC)
        {
            control = new Label();
            control.setBounds(bounds2.x, bounds2.y, 0, 0);
        }

        // find or create the checkbox group
        CheckboxGroup checkGroup = null;
        // Checkboxes with the same group name share one CheckboxGroup stored in
        // applet.reservedTable, which makes them mutually exclusive.
        if(groupName != null)
        {
            checkGroup = (CheckboxGroup) applet.reservedTable.get(groupName);
            if(checkGroup == null)
            {
                checkGroup = new CheckboxGroup();
                applet.reservedTable.put(groupName, checkGroup);
            }
        }

        // When a separate checkbox rectangle exists, the checkbox gets it and no control.
        // Otherwise it shares bounds2 with the control.
        checkBox = addCheckControl(applet, color2, checkInitial, checkBounds2 == null ? bounds2 : checkBounds2, checkBounds2 == null ? control : null, checkGroup);
        // Auto-enum controls have no options yet; receivePOmessage fires the first action once
        // they arrive.
        if(!autoEnum2 && checkBox.getState())
        {
            // call action to update the filter/indicator,
            // using the initially selected control
            action(applet, checkBox, null);
        }
    }

    /**
     * Keys are param (lowercased name), checkstate ("true" or "false"), value, and option_id when
     * options carry ids. STATIC controls store only the first two. A multi-select list stores
     * value as a String array.
     */
    public FastHashtable getState()
    {
        FastHashtable stateTable = new FastHashtable(7);
        stateTable.put("param", elementName.toLowerCase());
        stateTable.put("checkstate", checkBox.getState() ? "true" : "false");

        switch(controlType2)
        {
            case FILTER_COMBO:
            {
                stateTable.put("value", ((Choice) control).getSelectedItem());

                if(hasOptionIds)
                {
                    String value = ((Choice) control).getSelectedItem();
                    stateTable.put("option_id", ((FilterSpec) optionTable.get(value)).optionId);
                }
                break;
            }
            case FILTER_TEXT:
            {
                stateTable.put("value", ((TextField) control).getText().trim());
                if(hasOptionIds)
                {
                    stateTable.put("option_id", "");
                }
                break;
            }
            case FILTER_LIST:
            {
                if(((List) control).isMultipleMode())
                {
                    String[] list = ((List) control).getSelectedItems();
                    stateTable.put("value", list);
                    if(hasOptionIds && list.length != 0)
                    {
                        String[] opt_ids = new String[list.length];
                        for(int i = 0; i < list.length; i++)
                            opt_ids[i] = ((FilterSpec) optionTable.get(list[i])).optionId;
                        stateTable.put("option_id", opt_ids);
                    }
                }
                else
                {
                    stateTable.put("value", ((List) control).getSelectedItem());
                }
                if(hasOptionIds)
                {
                    String value = ((List) control).getSelectedItem();
                    if (value != null)
                        stateTable.put("option_id", ((FilterSpec) optionTable.get(value)).optionId);
                }
                break;
            }
            case FILTER_ADVCOMBO:
            {
                stateTable.put("value", ((AdvChoice) control).getSelectedItem());
                if(hasOptionIds)
                {
                    String value = ((AdvChoice) control).getSelectedItem();
                    stateTable.put("option_id", ((FilterSpec) optionTable.get(value)).optionId);
                }
                break;
            }
        }

        return stateTable;
    }

    /**
     * Restores a table produced by getState. Returns null on success, "Not Found" when param names
     * another element, or a message naming this filter or indicator when the value can't be
     * applied.
     */
    public String setState(FastHashtable stateTable)
    {
        String param = (String) stateTable.get("param");
        String errorMessage = null;
        // The compare is case-sensitive. getState lowercases the name, and this still round-trips
        // because generateControls gives elements lowercase names.
        if(!elementName.equals(param))
            return "Not Found";
        try
        {
            // set the checkBox
            String checkstate = (String) stateTable.get("checkstate");
            checkBox.setState(checkstate.equals("true"));
            // set the value
            Object value = stateTable.get("value");
            Object cmpValue = null;
            // find the value from option_id
            // and replace the old value
            Object opt_id = stateTable.get("option_id");
            // An option id takes priority over the stored value: when a matching option is found,
            // its display name replaces value.
            if(hasOptionIds && opt_id != null)
            {
                search:
                {
                if(controlType2 != FILTER_LIST)
                {
                    for(Enumeration e = optionTable.keys(); e.hasMoreElements();)
                    {
                        Object key = e.nextElement();
                        FilterSpec fs = (FilterSpec) optionTable.get(key);
                        if(((String)opt_id).equals(fs.optionId))
                        {
                            cmpValue = key;
                            break search;
                        }
                    }
                }

                else if(controlType2 == FILTER_LIST)
                {
                    // A single id comes as a String: getState stores one for a single-select list
                    // or a multi-select list with one item, and a saved state gives one back.
                    String[] cmpValues = opt_id instanceof String ? new String[] {(String) opt_id} : (String[])opt_id;
                    String[] values = new String[cmpValues.length];
                    int found = 0;
                    for(Enumeration e = optionTable.keys(); e.hasMoreElements();)
                    {
                        Object key = e.nextElement();
                        FilterSpec fs = (FilterSpec) optionTable.get(key);
                        for(int i = 0; i < cmpValues.length; i++)
                        {
                            if(cmpValues[i].equals(fs.optionId))
                            {
                                values[found] = (String) key;
                                found++;
                                break;
                            }
                        }
                        // A list value is replaced only when every id was found. Otherwise the
                        // stored names are used.
                        if(found == cmpValues.length)
                        {
                            cmpValue = values;
                            break search;
                        }
                    }
                }
                }
                if(cmpValue != null)
                    value = cmpValue;
            }

            switch(controlType2)
            {
                case FILTER_COMBO:
                    ((Choice) control).select((String) value);
                    // Choice.select leaves the selection unchanged for an unknown item, so this
                    // check turns a missing value into the error message.
                    if(!((String) value).equals(((Choice) control).getSelectedItem()))
                        throw new Exception();
                    break;
                case FILTER_TEXT:
                    ((TextField) control).setText((String) value);
                    break;
                case FILTER_LIST:
                    // value can be an array of strings
                    deselectAll((List) control);
                    if(value != null)
                    {
                        String[] values;
                        if(value instanceof String)
                        {
                            // single selection
                            values = new String[1];
                            values[0] = (String) value;
                        }
                        else
                        {
                            // multiple selection
                            values = (String[]) value;
                        }
                        int itemCount = ((List) control).getItemCount();
                        // cycle through all items to select them
                        for(int i = 0; i < values.length; i++)
                        {
                            for(int j = 0; j < itemCount; j++)
                            {
                                if(((List) control).getItem(j).equals(values[i]))
                                {
                                    ((List) control).select(j);
                                    break;
                                }
                            }
                        }
                        // may have failed to find items
                        if(((List) control).getSelectedIndexes().length != values.length)
                            errorMessage = "couldn't find all items";
                    }
                    break;
                case FILTER_ADVCOMBO:
                    ((AdvChoice) control).select((String) value);
                    if(!((String) value).equals(((AdvChoice) control).getSelectedItem()))
                        throw new Exception();
                    break;
            }
            // The restored state is posted just like a user action.
            action(applet2, checkBox, null);
            // the items found stay selected; the missing ones are reported
            if(errorMessage != null)
                throw new Exception();

            return null;

        }
        catch (Exception ex)
        {
            // if failed, specify which filter/indicator could not be set
            String msg = "Unable to set state for ";
            if(isIndicator)
                msg += "indicator '";
            else
                msg += "filter '";
            if(displayName == null)
                msg += param;
            else
                msg += displayName;
            msg += "'";
            if(errorMessage != null)
                msg += ": " + errorMessage;
            return msg;
        }
    }

    /**
     * Reads indicator1, indicator2 and so on until the first missing one, then filter1, filter2
     * the same way. Numbering must therefore be contiguous, since a gap hides all later entries.
     * Indicators come first in the returned array, and it is empty when none exist.
     */
    public static SupportAppletElement[] generateControls(SupportApplet applet, Object attr, MediaTracker tracker)
    {
        FastVector controlV = new FastVector(5, 5);
        String spec = null;
        int i = 1;
        //generate indicators first
        do
        {
            boolean isIndicator = true;
            spec = FieldApplet.parseVersion((int[])attr, 4.0, "indicator" + i, null, applet);
            if(spec == null)
            {
                isIndicator = false;
                break;
            }
            controlV.addElement(new SAE_FilterIndicatorWithID(applet, tracker, "indicator" + i, spec, isIndicator));
            i++;
        } while(true);

        //generate filters
        i = 1;
        do
        {
            boolean isIndicator = false;
            spec = FieldApplet.parseVersion((int[]) attr, 4.0, "filter" + i, null, applet);
            if(spec == null)
                break;
            controlV.addElement(new SAE_FilterIndicatorWithID(applet, tracker, "filter" + i, spec, isIndicator));
            i++;
        } while(true);

        SupportAppletElement elements[] = new SupportAppletElement[0];
        if(controlV.size() > 0)
        {
            elements = new SupportAppletElement[controlV.size()];
            controlV.copyInto(elements);
        }

        return elements;
    }

    public boolean subscribesTo(int mask)
    {
        // Only auto-enum controls subscribe, and only when mask contains every bit of
        // subscriptionMask2.
        return (autoEnum2 && (mask & subscriptionMask2) == subscriptionMask2);
    }

    public int getSubscriptions()
    {
        return (subscriptionMask2);
    }

    public void updateDynamicEnumOptions(HashMap constraints, boolean quiet)
    {
        if(!autoEnum2)
            return;

        FilterSpec fs = (FilterSpec) optionTable.get("AUTO_ENUM_LIST");
        String options[] = null;
        if(dataInterface2 != null)
            options = dataInterface2.getDataType(fs.attribute).getEnumerations();
        else
            options = applet2.getDefaultEnumerations(null, fs.attribute);
        //uncheck the checkbox if not quiet
        if(!quiet)
            checkBox.setState(false);
        // With no constraints, names is refilled with the full enumeration.
        if(constraints == null || constraints.size() <= 0)
        {

            names.removeAllElements();
            for(int i = 0; i < options.length; i++)
                names.addElement(options[i]);
            if(!quiet)
                updateListValues(applet2, control, names, multiSelect);
            else
                updateListValues(applet2, control, names, null, multiSelect);
            return;
        }

        else
        {
            // The constrained list is shown, but names keeps the full enumeration, so
            // restoreEnumOptions can bring the full list back.
            String constrainedOptions[] = null;

            if(dataInterface2 != null)
                constrainedOptions = dataInterface2.getEnumerations(fs.attribute, constraints);
            else
                constrainedOptions = applet2.getEnumerationsWithConstraint(null, fs.attribute, constraints);

            FastVector values = new FastVector(15, 10);
            for(int i = 0; i < constrainedOptions.length; i++)
                values.addElement(constrainedOptions[i]);
            if(!quiet)
                updateListValues(applet2, control, values, multiSelect);
            else
                updateListValues(applet2, control, values, null, multiSelect);

        }


    }

    public ArrayList getSelectedValues()
    {

        if(!checkBox.getState())
            return null;
        else
            return (getSelectedValues(control));
    }

    public String getSpecName()
    {
        if(!autoEnum2)
            return null;
        FilterSpec fs = (FilterSpec) optionTable.get("AUTO_ENUM_LIST");
        return fs.attribute;
    }


    public void updateDynamicEnumOptions()
    {
        if(!autoEnum2)
            return;

        FilterSpec fs = (FilterSpec) optionTable.get("AUTO_ENUM_LIST");
        String options[] = null;
        if(dataInterface2 != null)
            options = dataInterface2.getDataType(fs.attribute).getEnumerations();
        else
            options = applet2.getDefaultEnumerations(null, fs.attribute);
        // need to get the visible options
        checkBox.setState(false);

        // The full list is shown when every leaf or cell is visible, or when the data interface
        // reports no visible-leaf set. Otherwise only values of visible items are shown, and names
        // is left as it was.
        if((dataInterface2 != null && dataInterface2.getVisibleLeaves() == null) || (dataInterface2 != null && dataInterface2.getLeafArray().length == dataInterface2.getVisibleLeaves().size()) || (dataInterface2 == null && applet2.countVisibleCells() == applet2.countAllCells()))
        {
            names.removeAllElements();
            for(int i = 0; i < options.length; i++)
                names.addElement(options[i]);
            updateListValues(applet2, control, names, multiSelect);
        }

        else
        {
            String visibleOptions[] = null;
            if(dataInterface2 != null)
                visibleOptions = dataInterface2.getVisibleEnumerations(fs.attribute);
            else
                visibleOptions = applet2.getVisibleEnumerations(null, fs.attribute);
            FastVector values = new FastVector(15, 10);
            for(int i = 0; i < visibleOptions.length; i++)
                values.addElement(visibleOptions[i]);
            updateListValues(applet2, control, values, multiSelect);
        }

    }

    public boolean setInitial()
    {
        if(!autoEnum2)
            return false;
        // True only for auto-enum controls whose options have not arrived yet.
        if(names.size() == 0)
            return true;
        else
            return false;
    }

    public void restoreEnumOptions()
    {
        if(!autoEnum2)
            return;

        updateListValues(applet2, control, names, multiSelect);

    }

    /**
     * A dynamic message from the server arrived at the front end.
     *
     * @exception Exception
     *@param  message  the message to handle
     * @return boolean
     */
    public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception
    {
        if(!autoEnum2)
            return false;
        FilterSpec fs = (FilterSpec) optionTable.get("AUTO_ENUM_LIST");
        String options[] = null;
        // use the enumerations from a notify message, if any
        if(message != null && message instanceof NotifyMessage)
            options = ((NotifyMessage) message).hcdi.getDataType(fs.attribute).getEnumerations();
        else
            options = applet2.getDefaultEnumerations(null, fs.attribute);
        // An attribute without enumerations leaves names unchanged.
        if(options == null)
        {
            System.err.println("ERROR: " + fs.attribute + " is not an enumeration");
            return false;
        }
        // The first fill of an empty auto-enum list also selects a default and fires action, which
        // the constructor skipped for auto-enum controls. Later refreshes only replace the list.
        int addDefault = 0;
        if(autoEnum2 && names.size() == 0)
            addDefault = 1;
        names.removeAllElements();
        for(int i = 0; i < options.length; i++)
            names.addElement(options[i]);
        //set the default value and trigger action
        if(addDefault == 1)
        {
            updateListValues(applet2, control, names, defaultOption, multiSelect);
            action(applet2, checkBox, null);
        }
        else
            updateListValues(applet2, control, names, null, multiSelect);

        return false;
    }

    /**
     *  Determines if this item appears at (x,y). Specifically, this is a hit on
     *  the button area (if there is an icon), or the checkbox select
     *
     *@param  x  the x coordinate to check
     *@param  y  the y coordinate to check
     *@return    true if this object should be highlighted
     */
    public boolean mouseIn(int x, int y)
    {
        return (hitBounds != null && hitBounds.inside(x, y));
    }

    /**
     *  Determines if this object uses the specified GUI control.
     *
     *@param  target  the Object to check
     */
    public boolean usesControl(Object target)
    {
        return (target != null && (target == control || target == checkBox));
    }

    public FastVector getNames()
    {
        return (names);
    }

    /**
     *  Gets the primary user input control for this object
     *
     *@return    the primary control for this object
     */
    public Component getPrimaryControl()
    {
        return (control);
    }

    /**
     * A key was released in a control of this object.
     *
     * @param  applet  the applet this control is for
     * @param  target  the entire object which has focus
     * @param  key     the key that was released
     */
    public void keyUp(SupportApplet applet, Object target, int key)
    {
        if(target != control)
            return;
        // Backspace in an unchecked text field posts nothing. Any other key is processed only when
        // the trimmed text has changed.
        if(controlType2 == FILTER_TEXT && (checkBox.getState() || key != KeyEvent.VK_BACK_SPACE))
        {
            String text = ((TextField) target).getText().trim();
            if(text.equals(lastText2))
                return;
            BasicFilter filterObj[] = null;
            if(text.length() > 0)
                filterObj = getFilterObject();
            // Empty text unchecks the box and posts a null filter; any text checks it.
            checkBox.setState((text.length() > 0));
            postMessage(filterObj, null);
            // Recorded after posting, so the next key compares against what was last sent.
            lastText2 = text;
        }
    }

    /**
     *  Since the BitButtonTextCheck isn't implemented as a Checkbox, we must
     *  capture mouseUp ons, toggle the state and simulate an action
     *
     *@param  applet  the applet this control is for
     *@param  x       ignored x coordinate of the mouse
     *@param  y       ignored y coordinate of the mouse
     */
    public void mouseUp(SupportApplet applet, int x, int y)
    {
        checkBox.setState(!checkBox.getState());
        action(applet, checkBox, null);
    }

    /**
     *  An action event came in for this object, publishe an appropriate
     *  message.
     *
     *@param  applet  the applet this control is for
     *@param  target  the entire object which has focus
     *@param  arg     the selected value (optional)
     */
    public void action(SupportApplet applet, Object target, Object arg)
    {
        // The deselect-all entry of a multi-select list arrives as arg. It unchecks the box,
        // clears the list and posts a null filter.
        if((target == control) && (target instanceof List) && multiSelect && applet.deselectAllText.equals(arg))
        {
            checkBox.setState(false);
            deselectAll((List) control);
            // clear this filter
            postMessage(null, null);
        }
        else if(target == control)
        {
            // force checkbox on
            checkBox.setState(true);
            // Any other change of the control turns the filter on with the new selection.
            postMessage(getFilterObject(), (String) arg);
        }
        else if(target == checkBox)
        {
            // Toggling the checkbox posts the current filter when on and a null filter when off.
            BasicFilter filterObj[] = null;
            if(checkBox.getState())
                filterObj = getFilterObject();
            postMessage(filterObj, null);
        }
    }

    /**
     *  Renders an icon (or text) on top of the support, if available.
     *
     *@param  g  the graphics context for rendering
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        if(labelBounds != null)
        {
            Image image = null;
            // get label image for filter or indicator
            if(control instanceof Choice && !(autoEnum2))
                image = getImage(((Choice) control).getSelectedItem());
            else if((control instanceof AdvChoice) && !(autoEnum2))
                image = getImage(((AdvChoice) control).getSelectedItem());
            else if(images2.size() > 0)
                image = (Image) images2.elementAt(0);
            if(image != null)
            {
                paintItemImage(g, labelBounds, image);
                // The area is resized to the drawn image so the next paint clears exactly that
                // area. Image.getWidth returns -1 until the size is known.
                labelBounds.width = image.getWidth(null);
                labelBounds.height = image.getHeight(null);
            }
        }
    }

    /**
     *  An action event, or specific values indicate that a filter or indicator
     *  status has changed, so post this information to the rest of the world
     *
     *@param  filterObj      the current filter object
     *@param  selectedValue  a single filter value, if that's all that's
     *      available
     */
    protected void postMessage(BasicFilter filterObj[], String selectedValue)
    {
        // A box checked in a check group turns the others off without an event, so the filters
        // they posted are taken off here, as unchecking them would.
        for(int i = 0; filterObj != null && groupName != null && i < applet2.elements.size(); i++)
        {
            Object e = applet2.elements.elementAt(i);
            if(e != this && e instanceof SAE_FilterIndicatorWithID && ((SAE_FilterIndicatorWithID) e).filterPosted
                && groupName.equals(((SAE_FilterIndicatorWithID) e).groupName))
                ((SAE_FilterIndicatorWithID) e).postMessage(null, null);
        }
        filterPosted = filterObj != null;
        HoneycombAppletMessage message = null;
        // SetIndicatorMessage.CODE is the kind parseSpec gives indicators and FilterMessage.CODE
        // the kind it gives filters. A failed parse leaves 0, and then nothing is posted.
        if(messageKind == SetIndicatorMessage.CODE)
        {
            message = indicatorMessage(filterObj, selectedValue);
            // The icon drawn in paint depends on the selection, so the applet is repainted.
            if(labelBounds != null)
                applet2.repaint();
        }
        else if(messageKind == FilterMessage.CODE)
        {
            message = new FilterMessage(filterObj, groupSpecName, groupSubName, multiSelectOp2, applet2.getID(), elementName);
        }
        // With a data interface the message goes through the PostOffice to the applet's group.
        // Without one it is turned into a ControlSpec string and applied to the applet directly. A
        // null message produces no spec, so nothing happens.
        if(message != null && dataInterface2 != null)
        {
            message.SAEid = saeId;
            PostOffice.post(message, applet2.getGroup());
        }
        else
        {
            String controlSpec = buildControlSpec(message);
            if(controlSpec != null)
                applet2.applyControlSpec(null, controlSpec);
        }
    }

    /**
     * Only FilterMessage instances produce a spec; anything else gives null.
     */
    private String buildControlSpec(HoneycombAppletMessage message)
    {
        if(message == null)
            return null;

        String spec = null;
        if(message instanceof FilterMessage)
        {
            // <ControlSpec><FilterGroupSpec ...><FilterDef ...><param .../></FilterDef>...</FilterGroupSpec></ControlSpec>
            StringBuffer controlSpec = new StringBuffer();
            controlSpec.append("<ControlSpec>");
            controlSpec.append("<FilterGroupSpec name='");
            controlSpec.append(groupSpecName);
            controlSpec.append("' type='");
            if(isIndicator)
                controlSpec.append("indicator");
            else
                controlSpec.append("filter");
            controlSpec.append("' multiSelectOp='");
            controlSpec.append(multiSelectOp2);
            controlSpec.append("' " + "item='");
            controlSpec.append(applet2.getID() + ";" + message.SAEname);
            controlSpec.append("'>");

            BasicFilter[] filterObjs = (BasicFilter[]) ((FilterMessage) message).filterObject;
            // A null filter array produces a group with no FilterDef entries.
            if(filterObjs != null)
            {
                for(int i = 0; i < filterObjs.length; i++)
                {
                    if(filterObjs[i] != null)
                    {
                        controlSpec.append("<FilterDef attribute='");
                        controlSpec.append(filterObjs[i].getFirstValueName());
                        controlSpec.append("' operation='");
                        controlSpec.append(filterObjs[i].getTypeName());
                        controlSpec.append("' invert='");
                        controlSpec.append(filterObjs[i].getNegatedText());
                        controlSpec.append("'>");

                        String s1 = filterObjs[i].getValueText();
                        String s2 = filterObjs[i].getUpperValueText();
                        // Each lower or upper value that exists becomes its own param element, so
                        // an interval writes two.
                        if(s1 != null)
                        {
                            controlSpec.append("<param value='");
                            controlSpec.append(URL_IO.xmlEncode(s1));
                            controlSpec.append("' />");
                        }
                        if(s2 != null)
                        {
                            controlSpec.append("<param value='");
                            controlSpec.append(URL_IO.xmlEncode(s2));
                            controlSpec.append("' />");
                        }
                        controlSpec.append("</FilterDef>");
                    }
                }
            }
            if(isIndicator)
            {
                controlSpec.append("<image_location value='");
                // Maps location codes back to the names getIndicatorLocation accepts. An unknown
                // code is written as TR, the same default that method uses.
                String loc = "TR";
                if(((SetIndicatorMessage) message).location == 1)
                    loc = "TL";
                else if(((SetIndicatorMessage) message).location == 2)
                    loc = "TR";
                else if(((SetIndicatorMessage) message).location == 3)
                    loc = "CT";
                else if(((SetIndicatorMessage) message).location == 4)
                    loc = "BL";
                else if(((SetIndicatorMessage) message).location == 5)
                    loc = "BR";
                controlSpec.append(loc);
                controlSpec.append("'/>");

                // add the path of the image the message carries
                int k = images2.indexOf(((SetIndicatorMessage) message).image);
                String path = k >= 0 && k < imagePaths2.size() ? (String) imagePaths2.elementAt(k) : imagePath2;
                if(path != null)
                {
                    controlSpec.append("<image_path value='");
                    controlSpec.append(path);
                    controlSpec.append("'/>");
                }
            }
            controlSpec.append("</FilterGroupSpec></ControlSpec>");
            spec = controlSpec.toString();
        }
        return spec;
    }

    /**
     *  Draws the image at the provided location, over the background image if
     *  there is one, otherwise over a cleared area.
     *
     *@param  g     the graphics context to draw on
     *@param  r     the rectangle area on which to draw the image
     *@param  image  the image to draw
     */
    protected void paintItemImage(Graphics g, Rectangle r, Image image)
    {
        // Only the copy carries the clip, so the image itself is drawn on g unclipped at the
        // rectangle's origin.
        Graphics g2 = g.create();
        g2.clipRect(r.x, r.y, r.width, r.height);
        if(backgroundImage != null)
            g2.drawImage(backgroundImage, 0, 0, null);
        else
            g2.clearRect(r.x, r.y, r.width, r.height);
        g2.dispose();
        g.drawImage(image, r.x, r.y, null);
    }

    /**
     *  Gets the image assocated with the provided name, if it exists, or null
     *  otherwise
     *
     *@param  name  the name of the image to fetch
     *@return        the image or null
     */
    protected Image getImage(String name)
    {
        // Relies on images2 positions matching names positions. A failed image load stores null to
        // keep the two aligned. Filters load no images, so this returns null for them.
        if(images2.size() > 0)
            for(int i = 0; i < this.names.size(); i++)
            {
                String s = (String) names.elementAt(i);
                if(s.equals(name))
                    return ((Image) images2.elementAt(i));
            }
        return (null);
    }

    /**
     *  Returns a value between 1 (top left) and 5 (bottom right) (inclusive),
     *  which indicates how an icon is to be drawn by a static, indicator box
     *
     *@param  name  a string representing the position
     *@return        the integer constant representing the position
     */
    protected int getIndicatorLocation(String name)
    {
        // The match is case-insensitive. Any other string gives 2, the TR position.
        if(name.equalsIgnoreCase("TL"))
            return (1);
        else if(name.equalsIgnoreCase("TR"))
            return (2);
        else if(name.equalsIgnoreCase("CT"))
            return (3);
        else if(name.equalsIgnoreCase("BL"))
            return (4);
        else if(name.equalsIgnoreCase("BR"))
            return (5);
        return (2);
    }

    /**
     *  Generates and returns a filter object for a filter or indicator
     *  message, based on the various filter definitions for the controls
     *
     *@return    the filter object to publish, or null
     */
    protected BasicFilter[] getFilterObject()
    {
        // no filter for don't care
        if(messageKind != FilterMessage.CODE && messageKind != SetIndicatorMessage.CODE)
            return (null);

        // STATIC and TEXT controls have a single option, so its name selects the spec. The typed
        // text itself is read in getFilter.
        String firstValue = null;
        String selectedValues[] = null;

        // static control type uses the first (only) label
        if(controlType2 == FILTER_STATIC || controlType2 == FILTER_TEXT)
            firstValue = (String) names.elementAt(0);

            else if(controlType2 == FILTER_COMBO)
            firstValue = ((Choice) control).getSelectedItem();

        else if(controlType2 == FILTER_ADVCOMBO)
            firstValue = ((AdvChoice) control).getSelectedItem();

        else if(controlType2 == FILTER_LIST)
        {
            // AWT returns null here when no item or more than one item is selected. Only then are
            // all selected items fetched, and each one becomes a filter.
            firstValue = ((List) control).getSelectedItem();
            // list item
            if(firstValue == null)
                selectedValues = ((List) control).getSelectedItems();
        }

        // see if the values are actually set
        BasicFilter filterObj[] = null;

        // Entries can be null wherever getFilter could not build a filter. When nothing is
        // selected the box is unchecked and null is returned.
        if((selectedValues != null) && (selectedValues.length > 0))
        {
            // multi-select condition
            checkBox.enable();
            filterObj = new BasicFilter[selectedValues.length];
            for(int i = 0; i < selectedValues.length; i++)
                filterObj[i] = getFilter(selectedValues[i]);
        }
        else if(firstValue != null)
        {
            checkBox.enable();
            filterObj = new BasicFilter[1];
            filterObj[0] = getFilter(firstValue);
        }
        else
        {
            // nothing selected
            checkBox.setState(false);
        }

        // return what I've got
        return (filterObj);
    }

    /**
     *  Retrieves the filter for the named item and returns it. The named value
     *  may be null if this is a conditional filter
     *
     *@param  item  the value (name) of this option
     *@return        the basic filter for this option, or null
     */
    protected BasicFilter getFilter(String item)
    {
        FilterSpec f;
        // Auto-enum controls share one spec, so the selected value itself becomes the equality
        // operand.
        if(autoEnum2)
            f = (FilterSpec) optionTable.get("AUTO_ENUM_LIST");
        else
            f = (FilterSpec) optionTable.get(item);
        if(f == null)
            return (null);

        // if no attribute name, it can't be a filter
        if(f.attribute == null)
            return (null);

        // otherwise, build the filter object from the data present
        String attributeNames[] = new String[1];
        // set the attribute name
        attributeNames[0] = f.attribute;

        try
        {
            // Type codes come from parseFilterSpec: 0 EQ/NEQ, 1 LT/GTE, 2 LTE/GT, 4 BOOL, 5 SET, 6
            // BITTEST, 7 HASTEXT, 8 to 11 the four interval forms, 12 NO_VALUE.
            switch(f.operation)
            {
                case BasicFilter.EQ:
                    // equality
                    if(autoEnum2)
                        return (new BasicFilter(f.negated, f.operation, attributeNames, item, null));

                    // A null first numeric value marks a value that was not parsed as a number, so
                    // the equality is built on its string form.
                    if(f.values[0] == null)
                    {
                        // Process string-valued equality
                        return (new BasicFilter(f.negated, f.operation, attributeNames, f.textValues[0], null));
                    }
                    // Otherwise use the one-numeric-value filter below
                    break;

                // LT, LTE and BITTEST fall through to the single-numeric-value filter at the end.
                case BasicFilter.LT:
                case BasicFilter.LTE:
                case BasicFilter.BITTEST:
                    break;

                case BasicFilter.BOOL:
                    return (new BasicFilter(f.negated, f.operation, attributeNames, null, null));

                case BasicFilter.SETMEMBER:
                    // set
                    return (new BasicFilter(f.negated, f.operation, attributeNames, f.values, f.textValues));

                case BasicFilter.HASTEXT:
                {
                    // text match: the text field's value, if this is a text control
                    String additionalValue;
                    if(controlType2 == FILTER_TEXT)
                        additionalValue = ((TextField) control).getText().trim();
                    else
                        additionalValue = f.attribute;

                    // An empty text field yields no filter.
                    if(additionalValue.length() == 0)
                        return (null);

                    // Parse filter text
                    TextMatcher tm = null;
                    try
                    {
                        tm = TextMatcher.parse(additionalValue.toLowerCase());
                    }
                    catch (Exception ex)
                    {
                        return (null);
                    }

                    // The text filter takes the option's string values in place of the attribute
                    // array, and the matcher is parsed from the lowercased text.
                    return (new BasicFilter(f.negated, f.operation, f.textValues, tm, null));
                }

                case BasicFilter.RANGE_GT_LT:
                case BasicFilter.RANGE_GT_LTE:
                case BasicFilter.RANGE_GTE_LT:
                case BasicFilter.RANGE_GTE_LTE:
                    // intervals need two values
                    if(f.values.length < 2)
                        return (null);
                    // The first two values are used in spec order.
                    return (new BasicFilter(f.negated, f.operation, attributeNames, f.values[0], f.values[1]));

                case BasicFilter.NO_VALUE:
                    return (new BasicFilter(f.negated, f.operation, attributeNames, null, null));

                default:
                    return (null);
            }

            return (new BasicFilter(f.negated, f.operation, attributeNames, f.values[0], null));
        }
        catch (Exception e)
        {
            // Any exception while building, such as indexing numeric values that were never set,
            // is reported here, and the option yields no filter.
            System.err.println("ERROR: in SAE_FilterIndicatorWithID: bad filter def for: " + item);
            return (null);
        }

    }

    /**
     *  Generates a SetIndicatorMessage for an indicator, based on the currently
     *  selected value, which is passed in.
     *
     *@param  filterObj  the current filter objects
     *@param  value  the currently selected item name
     *@return        the new indicator message to post
     */
    protected SetIndicatorMessage indicatorMessage(BasicFilter filterObj[], String value)
    {
        if(messageKind != SetIndicatorMessage.CODE)
            return (null);

        Image image;
        // Text fields, missing controls and auto-enum indicators always use the first image.
        // Auto-enum indicators load only one.
        if(control != null && !(control instanceof TextField))
        {
            // get label image for filter or indicator
            if(value == null)
            {
                if(control instanceof Choice)
                    value = ((Choice) control).getSelectedItem();
                else if(control instanceof AdvChoice)
                    value = ((AdvChoice) control).getSelectedItem();
                else
                    // static or list
                    value = (String) names.elementAt(0);
            }

            // if auto enum, there is only one image
            if(autoEnum2)
                image = (Image) images2.elementAt(0);
            else
                image = getImage(value);
        }
        else
        {
            // no control or text field
            image = (Image) images2.elementAt(0);
        }

        // non-checked indicator is a NULL value
        if(!checkBox.getState())
            filterObj = null;

        // build a new setIndicator message
        return (new SetIndicatorMessage(filterObj, groupSpecName, groupSubName, multiSelectOp2, image, indicatorLocation2, applet2.getID(), elementName));
    }

    /**
     *  Parses the <code>spec</code> to obtain the options for the filter. If the
     *  parse fails for any reason, the return string will be non-null and have
     *  information about the failure.
     *
     *@param  applet  the applet whose resources are used
     *@param  tracker the MediaTacker used to prevent the GC from collecting
     *      the images
     *@param  spec    the spec to have information extracted and parsed
     *@return          a parser error, or null
     */
    protected String parseSpec(SupportApplet applet, MediaTracker tracker, String spec)
    {
        // The spec is '|'-separated: name[.checkgroup], control type, rectangles, label, initial
        // check (T), color, location (indicators only), filtergroup[.subgroup], default option,
        // options. Filters need at least 9 fields and indicators exactly 10.
        String tokens[];
        if(spec == null)
            return "no definition";

        tokens = parseTokens(spec, "|");

        // not enough parts
        if(tokens.length < 9)
            return "missing part of definition";

        String buf;
        String listError;
        int i = 0;
        // get the name, with the optional checkbox group
        String s = tokens[i++].trim();
        // get the type of the control
        String controlType = tokens[i++].trim().toUpperCase();
        if(controlType.equals("STATIC"))
            controlType2 = FILTER_STATIC;
        else if(controlType.equals("COMBO"))
            controlType2 = FILTER_COMBO;
        else if(controlType.equals("ADVCOMBO"))
            controlType2 = FILTER_ADVCOMBO;
        else if(controlType.equals("TEXT"))
        {
            controlType2 = FILTER_TEXT;
            // TEXT options carry no option id token. This must be set before the option list is
            // parsed.
            hasOptionIds = false;
        }
        else if(controlType.startsWith("LIST"))
        {
            controlType2 = FILTER_LIST;
            // For example, LIST.MULTI is multi-select joined with OR and LIST.MULTI.AND is joined
            // with AND. Any type starting with LIST is a list.
            if(controlType.indexOf("MULTI") != -1)
            {
                multiSelect = true;
                multiSelectOp2 = "OR";
                if(controlType.indexOf("AND") != -1)
                {
                    if(Statics.INSTRUMENT) System.out.println("parseSpec: Found list.multi.AND operator");
                    multiSelectOp2 = "AND";
                }
            }
        }
        else
            return "unknown type";

        // get positioning info, for both the control and the name
        String nameParseInfo = tokens[i++].trim();
        // get the label spec, parsed later
        buf = tokens[i++];
        checkInitial = (tokens[i++].trim().equalsIgnoreCase("T"));
        color2 = parseColor(tokens[i++].trim());

        if(isIndicator)
        {
            if(tokens.length != 10)
                return ("missing part of definition");
            indicatorLocation2 = getIndicatorLocation(tokens[i++].trim());
        }

        groupSpecName = tokens[i++].trim();
        int pos = groupSpecName.indexOf('.');
        // "prices.high" gives group "prices" and subgroup "high". A leading or trailing dot is
        // rejected.
        if(pos == 0 || pos + 1 == groupSpecName.length())
            return "bad filtergroup: " + groupSpecName;
        if(pos > 0)
        {
            groupSubName = groupSpecName.substring(pos + 1);
            groupSpecName = groupSpecName.substring(0, pos);
        }
        defaultOption = tokens[i++].trim();

        // find the filter/indicator options
        if(isIndicator)
        {
            // Auto-enum is tried first, and the token is parsed as an option list only when it
            // isn't an auto-enum spec. Filters pass no applet, so they never load images.
            autoEnum2 = setupAutoEnums(tokens[i], applet, tracker);
            if(!autoEnum2)
            {
                listError = parseFilterList(tokens[i++], applet, tracker);
                if(listError != null)
                    return "error in filter list: " + listError;
            }
        }
        else
        {
            autoEnum2 = setupAutoEnums(tokens[i], null, null);
            if(!autoEnum2)
            {
                listError = parseFilterList(tokens[i++], applet, null);
                if(listError != null)
                    return "error in filter list: " + listError;
            }
        }

        // the checkbox group name follows the first '.' of the name
        int dotPos = s.indexOf('.');
        // "indicator.grp" gives checkbox group "grp". No dot, a leading dot or a trailing dot
        // means ungrouped.
        if(dotPos < 1 || dotPos + 1 >= s.length())
            groupName = null;
        else
            groupName = s.substring(dotPos + 1);


        // the (static) filter name has a location, so parse that
        Rectangle rects[] = parseRectangles(nameParseInfo);
        if(rects.length == 0 || rects[0] == null)
            return "bad size definition: " + nameParseInfo;

        // since we're at least partially valid, record the location of the labels for the control
        bounds2 = rects[0];

        // With two rectangles, TEXT and combos put the checkbox in the first and the control in
        // the second. LIST gives the checkbox an empty rectangle at the first origin and moves the
        // list, keeping its first size, to the second origin. STATIC keeps the second as the hit
        // area for mouseIn.
        if(rects.length == 2)
        {
            hitBounds = rects[1];
            if(hitBounds == null)
                return "bad size definition: " + nameParseInfo;

            if(controlType2 == FILTER_TEXT || controlType2 == FILTER_COMBO || controlType2 == FILTER_ADVCOMBO)
            {
                checkBounds2 = bounds2;
                bounds2 = hitBounds;
                hitBounds = null;
            }
            else if(controlType2 == FILTER_LIST)
            {
                checkBounds2 = new Rectangle(bounds2.x, bounds2.y, 0, 0);
                bounds2.x = hitBounds.x;
                bounds2.y = hitBounds.y;
                hitBounds = null;
            }
        }
        //If ADVCOMBO, set height of bounds to 100 if it was not explicitly defined
        if(controlType2 == FILTER_ADVCOMBO && bounds2.height == 0)
        {
            bounds2.height = 100;
        }

        if(buf.length() > 0)
        {
            Rectangle labelRect = parseLabel(buf);
            if(labelRect != null)
                labelBounds = labelRect;
        }

        // set the GUI type right here
        if(isIndicator)
            messageKind = SetIndicatorMessage.CODE;
        else
            messageKind = FilterMessage.CODE;

        // success
        return (null);
    }

    /**
     * Recognises "AUTO_ENUM_LIST,attribute[,image]". hasOptionIds is cleared as soon as the prefix
     * matches, even if the spec is then rejected. An indicator given an applet must name an image,
     * or this returns false.
     */
    protected boolean setupAutoEnums(String filter, Applet applet, MediaTracker tracker)
    {
        if(filter == null)
            return false;
        if(!filter.trim().startsWith("AUTO_ENUM_LIST"))
            return false;
        // autoenum, so parse for the list...
        hasOptionIds = false; // no optionIds allowed with
        // autoenuminstructions
        String autoFilter[] = parseTokens(filter, ",", true);
        if(autoFilter.length < 2)
            return false;
        // the filter spec
        FilterSpec filterSpec = new FilterSpec();
        // set the type
        filterSpec.operation = BasicFilter.EQ;
        // set the attribute name
        filterSpec.attribute = autoFilter[1];
        // instead of setting numericValues and stringValues (the way its done -
        // in case of filter spec) I will set both to null - to avoid confusion
        // while generating query.
        filterSpec.values = null;
        filterSpec.textValues = null;
        // if the image specified -- read it
        if(applet != null && isIndicator)
        {
            try
            {
                if(autoFilter.length < 3)
                    return false;
                String imageLoc = autoFilter[2];
                loadImage(applet, tracker, imageLoc, 2, images2);
                imagePath2 = imageLoc;
            }
            catch (Exception ex)
            {
                // A failed load stores null so images2 still gets one entry.
                images2.addElement(null);
            }
        }
        // store the definition
        // for auto enums - there is only one definition -hence, there is only
        // one entry in the hashtable
        if(optionTable == null)
            optionTable = new FastHashtable(1);
        // the filterSpec is stored with the key "AUTO_ENUM_LIST"
        optionTable.put("AUTO_ENUM_LIST", filterSpec);
        return true;
    }

    protected String parseFilterList(String filterList, Applet applet, MediaTracker tracker)
    {
        if(filterList == null)
            return "no filters";
        // Options are ';'-separated, and the first failure aborts the whole list. A TEXT control's
        // first option must be HASTEXT.
        FastStringTokenizer tokenizer = new FastStringTokenizer(filterList, ";");
        boolean gotOne = false;
        boolean firstItem = true;
        String buf = null;
        // loop through the options
        while(tokenizer.hasMoreTokens())
        {
            buf = tokenizer.nextToken();
            try
            {
                if(!parseFilterSpec(buf, applet, tracker))
                    return "can't parse: " + buf;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Can't parse filter spec: " + buf;
            }

            // a text entry field needs a text match filter
            if(firstItem && controlType2 == FILTER_TEXT && ((FilterSpec) optionTable.get((String) names.elementAt(0))).operation != BasicFilter.HASTEXT)
            {
                return ("bad definition for TEXT filter");
            }
            // looks like we've got some options...
            gotOne = true;
            firstItem = false;
        }

        // if no options, it'd be a static filter
        if(!gotOne)
            return "no filters parsable in: " + filterList;

        return (null);
    }

    /**
     * Parses one option and appends it to names and optionTable. Returns false for a malformed
     * option and throws for date problems. The token layout depends on hasOptionIds and, for
     * indicators with an applet, on an image token, so hasOptionIds must be settled before this
     * runs.
     */
    protected boolean parseFilterSpec(String optionSpec, Applet applet, MediaTracker tracker) throws Exception
    {
        // comma-separated: name, [option id], operator, negation, attribute, [image], values...
        String tokens[] = parseTokens(optionSpec, ",");

        if(tokens.length < 4)
            return false;

        int i = 0;
        FilterSpec f = new FilterSpec();

        // name of item
        String optName = tokens[i++].trim();
        // option id
        if(hasOptionIds)
        {
            f.optionId = tokens[i++].trim();
        }
        else
        {
            f.optionId = "";
        }
        // operator
        String op = tokens[i++].trim();
        // negation
        f.negated = (tokens[i++].trim().equalsIgnoreCase("T"));
        // parameter
        String parameter = tokens[i++].trim();

        // valuesCount starts as the full token count, and the fixed leading fields are subtracted
        // below. For a filter with option ids, "High,h1,GT,F,price,100" has 6 tokens; minus 5
        // leading fields leaves 1 value.
        int valuesCount = tokens.length;
        int dataType = -1;
        SimpleDateFormat dateFormatter = null;
        // NULLFILTER and NOTUSED skip the data type lookup, so their values are never read as
        // dates.
        if(!(parameter.equalsIgnoreCase("NULLFILTER") || parameter.equalsIgnoreCase("NOTUSED")))
        {
            DataTypeInterface attributeType = null;
            if(dataInterface2 != null)
                attributeType = dataInterface2.getDataType(parameter);
            if(attributeType != null)
            {
                dataType = attributeType.getType();
            }
            else
            {
                dataType = ((SupportApplet) applet).getDataType(null, parameter);
            }
            // date attribute
            if(dataType == TreeMapData.DATE)
            {
                String format = applet.getParameter("filter.dateformat." + parameter);
                if(format == null || format.trim().length() <= 0)
                {
                    throw new Exception("Filter spec for \"" + optName + "\": No date format provided, can't parse spec values");
                }
                else
                {
                    try
                    {
                        dateFormatter = new SimpleDateFormat(format);
                    }
                    catch (Exception ex)
                    {
                        throw new Exception("Error in filter definition for " + optName + ": Invalid date format string \"" + format + "\" for attribute \"" + parameter + "\"");
                    }
                }
            }
        }

        if(hasOptionIds)
        {
            // pick up the image -- if any
            if(applet != null && isIndicator)
            {
                try
                {
                    // Indicator with option ids: name, id, op, negation, attribute and image all
                    // come before the values.
                    valuesCount -= 6;
                    if(tokens.length < 6)
                        return false;
                    String imageLoc = tokens[i++].trim();
                    imagePaths2.addElement(imageLoc);
                    loadImage(applet, tracker, imageLoc, 2, images2);
                }
                catch (Exception ex)
                {
                    images2.addElement(null);
                }
            }
            else
            {
                // Filter with option ids: five leading fields.
                valuesCount -= 5;
            }
        }

        else
        {
            // pick up the image -- if any
            if(applet != null && isIndicator)
            {
                try
                {
                    // Indicator without option ids: name, op, negation, attribute and image.
                    valuesCount -= 5;
                    if(tokens.length < 5)
                        return false;
                    String imageLoc = tokens[i++].trim();
                    imagePaths2.addElement(imageLoc);
                    loadImage(applet, tracker, imageLoc, 2, images2);
                }
                catch (Exception ex)
                {
                    images2.addElement(null);
                }
            }
            else
            {
                // Filter without option ids: four leading fields.
                valuesCount -= 4;
            }
        }

        // interpret the op
        if(op.equalsIgnoreCase("LT"))
            f.operation = BasicFilter.LT;

        else if(op.equalsIgnoreCase("LTE"))
            f.operation = BasicFilter.LTE;

        else if(op.equalsIgnoreCase("GT"))
        {
            // GT is stored as a negated LTE, so "GT,F" ends up as type 2 with negated true. GTE
            // likewise becomes a negated LT, and NEQ becomes a negated EQ.
            f.operation = BasicFilter.LTE;
            f.negated = !f.negated;
        }

        else if(op.equalsIgnoreCase("GTE"))
        {

            f.operation = BasicFilter.LT;
            f.negated = !f.negated;
        }

        else if(op.equalsIgnoreCase("EQ"))
            f.operation = BasicFilter.EQ;

        else if(op.equalsIgnoreCase("NEQ"))
        {
            f.operation = BasicFilter.EQ;
            f.negated = !f.negated;
        }

        else if(op.equals("()"))
            f.operation = BasicFilter.RANGE_GT_LT;

        else if(op.equals("(]"))
            f.operation = BasicFilter.RANGE_GT_LTE;

        else if(op.equals("[)"))
            f.operation = BasicFilter.RANGE_GTE_LT;

        else if(op.equals("[]"))
            f.operation = BasicFilter.RANGE_GTE_LTE;

        else if(op.equalsIgnoreCase("SET"))
            f.operation = BasicFilter.SETMEMBER;

        else if(op.equalsIgnoreCase("BOOL"))
            f.operation = BasicFilter.BOOL;

        else if(op.equalsIgnoreCase("BITTEST"))
            f.operation = BasicFilter.BITTEST;

        else if(op.equalsIgnoreCase("HASTEXT"))
            f.operation = BasicFilter.HASTEXT;

            else if(op.equalsIgnoreCase("NO_VALUE"))
            f.operation = BasicFilter.NO_VALUE;

        else
            return false;

        // store the string values for text match, equality and set filters
        if(f.operation == BasicFilter.HASTEXT || f.operation == BasicFilter.EQ || f.operation == BasicFilter.SETMEMBER)
        {
            // A HASTEXT option needs at least one value token.
            if(valuesCount <= 0 && f.operation == BasicFilter.HASTEXT)
                return false;
            // remember the position, the numeric values are read from the same tokens
            int valuesStart = i;
            f.textValues = new String[valuesCount];
            int count = 0;
            while(i < tokens.length)
                f.textValues[count++] = tokens[i++].trim();

            // the default option is the text field's starting text, unless NODATA
            if(!defaultOption.equalsIgnoreCase("NODATA"))
                initialText = defaultOption;

            // Rewinds so the numeric pass below reads the same value tokens. EQ and SET options
            // therefore carry both a string form and a numeric form of each value.
            i = valuesStart;
        }

        // HASTEXT and NO_VALUE options never get numericValues.
        if(f.operation != BasicFilter.HASTEXT && f.operation != BasicFilter.NO_VALUE)
        {

            // convert the values into an array of doubles
            if(valuesCount <= 0)
            {
                f.values = null;
            }
            else
            {
                f.values = new Double[valuesCount];
                int count = 0;
                String buf = null;
                // pick up the values, if any (make sure this is a valid number
                while(i < tokens.length)
                {
                    buf = tokens[i++].trim();

                    if(dataType == TreeMapData.DATE)
                    {
                        if(dateFormatter != null)
                        {
                            try
                            {
                                Date date = dateFormatter.parse(buf);
                                // Dates are compared as Julian-date doubles, parsed with the
                                // per-attribute format from the applet parameter
                                // filter.dateformat.<attribute>.
                                f.values[count++] = new Double(Statics.toJulianDate(date));
                            }
                            catch (ParseException ex)
                            {
                                throw new Exception("Filter spec for \"" + optName + "\": Can't parse \"" + buf + "\" as a date");
                            }
                        }
                        else
                        {
                            throw new Exception("Filter spec for \"" + optName + "\": No date format provided, can't parse spec values");
                        }
                    }
                    else if(dataType == TreeMapData.TEXT)
                    {
                        // string attribute, no numeric value
                        f.values[count++] = null;

                    }
                    else
                    {
                        // A value that is not a number leaves a null slot for EQ and SET, and
                        // getFilter then compares it as a string. For any other operator the whole
                        // option is rejected.
                        try
                        {
                            // parse the value as a number
                            f.values[count++] = Double.valueOf(buf);
                        }
                        catch (Exception e)
                        {
                            // non-numeric values are allowed for equality and set filters
                            if(f.operation == BasicFilter.EQ || f.operation == BasicFilter.SETMEMBER)
                                f.values[count - 1] = null;
                            else
                                return false;
                        }
                    }
                }

            }
        }

        // set the attribute name
        f.attribute = parameter.equalsIgnoreCase("NULLFILTER") ? null : parameter;
        // store the definition
        if(optionTable == null)
            optionTable = new FastHashtable(11);
        // A duplicate option name adds a second entry to names but overwrites the optionTable
        // entry, so both names resolve to the last spec.
        names.addElement(optName);
        optionTable.put(optName, f);
        return true;
    }
}
