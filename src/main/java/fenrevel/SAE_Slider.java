package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;
import postoffice.TransparencyFilterMessage;

/**
 * The class SAE_Slider creates a slider for filtering.  This class is generally not instantiated
 * directly; instead, its static method SAE_Slider.generateControls() is used to instantiate SAE_Slider
 * objects from parameters read from the applet.
 *
 * Slider controls are defined by the parameters sliderN, where N is a number starting at 1 and
incrementing consecutively.  The value of each parameter is actually a set of values separated by
the '|' character.
<ul>
    <li>Value 1: Location rectangle(s).  The slider rectangle, optionally followed by a check box rectangle.
If followed by ^c where c is F or T, the check box defaults to being off (for F) or on (for T).  The default is on.</li>
    <li>Value 2: Label specification (optional).  If no label is specified, no label is used.</li>
    <li>Value 3: The name of the attribute to filter on.</li>
    <li>Value 4: Pointer size, optionally followed by a comma and a 't' or 'f' flag.  The defaults are 1.0 and 't'.</li>
    <li>Value 5: Date format (optional).  A Java date format string used to parse the date values in the other
fields, optionally followed by a comma and a display date format.</li>
    <li>Value 6: Value range.  Min and max separated by a comma; _min and _max take the attribute's data range.</li>
    <li>Value 7: Initial pointer values, separated by a comma.  _min and _max may be used.  If the first value
is empty, a single pointer slider is produced.</li>
    <li>Value 8: Fill flag.  If the value is 'T' then the area between the pointers is filled in.  For a single
pointer slider it also makes the filter a less-than or greater-than filter.</li>
    <li>Value 9: Snap-to flag.  'T' or 'F'.</li>
    <li>Value 10: "Non-applicable" label.  Optional.  Label text and position, separated by a comma.</li>
    <li>Value 11: X spacing.  Optional.</li>
    <li>Value 12: Number of significant digits.  Optional.  The default is 2.</li>
    <li>Value 13: Bar color and pointer label color, separated by a comma.  Optional.</li>
    <li>Value 14: Alignment code (TL, TR, CT, BL, BR) and indicator image file, separated by a comma, or
"transparency".  Optional.</li>
    <li>Value 15: Number of sub-ticks.  Optional.</li>
    <li>Value 16: Minimum time in milliseconds between updates while dragging.  -1 sends updates only when
the pointer is released.  The default is 250.</li>
    <li>Value 17: Filter group, optionally followed by '.' and an attribute name.</li>
    <li>Value 18: Divider labels.  Multiple specifications separated by a semi-colon.  The format is <br/>
div-value,custom-label;div-value,custom-label...</li>
    <li>Value 19: Range descriptors.  Multiple ranges separated by the ';' character.
Format is: min,max,multiplier,prefix,suffix;min,max,multiplier,prefix,suffix...
If "NONE" then labels are removed from the slider.</li>
</ul>
 *
 */
public class SAE_Slider extends SupportAppletElement implements AdvSliderListener {
	public boolean DEBUG = Statics.INSTRUMENT;
	
	// set up state fields
	int messageType;			// type of message sent when the slider changes
	SupportApplet applet = null;
	HCDataInterface dataInterface = null;
	AdvSlider slider = null;
	Checkbox checkbox = null;
	short filterOperation;
	boolean invertFilter;
	String attributeName;
	Double[] filterValues;		// holds one value for single-value filters, 2 for double-value filters
	String[] unusedNames;
	
	// additional fields
	SimpleDateFormat dateFormat;
	int sigDigits = 2;

	long minInterval = 250L;	// minimum time between slider updates while dragging
	AdvSliderEvent pendingEvent = null;
	long lastUpdateTime;
	Image indicatorImage = null;
	String indicatorPath = null;		// file of the indicator image, named in the ControlSpec

	String unusedText;
	Color checkColor;

	String unusedString;

	String filterGroup;			// name of filter group
	String filterAttribute = null;		// name of attribute, null is group
	boolean unusedFlag;

	boolean checkedByDefault = true;
	boolean unusedFlag2 = false;
	int labelPosition;
	int[] sliderFlags; // flags passed in by generateControls()

	Rectangle labelBounds = null;
	Rectangle checkBounds = null;
	String unusedCaption = "";
	String unusedTitle = "";


	/**
	 * Instantiates a slider object according to the specified parameters.  To create a set
	 * of sliders, use the SAE_Slider.generateControls() static method.
	 * @param applet SupportApplet to which the slider belongs.
	 * @param tracker MediaTracker for the applet.
	 * @param paramName Applet parameter name (&lt;PARAM&gt; name).
	 * @param definition Full slider specification (&lt;PARAM&gt; value).
	 * @param sliderFlags Slider flags.
	 * @param dataInterface Data interface, or null.
	 */
	public SAE_Slider(SupportApplet applet, MediaTracker tracker,
						String paramName, String definition, int[] sliderFlags,
						HCDataInterface dataInterface) {
		String error;

		if (applet == null || definition == null) {
			return;
		}
		this.sliderFlags = sliderFlags;
		saeId = getSAEid();
		elementName = paramName;
		this.applet = applet;
		lastUpdateTime = System.currentTimeMillis();
		this.dataInterface = dataInterface;
		error = null;
		try {
			// A failed parse still leaves any checkbox bounds found so far, so the checkbox is
			// added and then greyed out and unchecked below.
			error = parseDefinition(applet, tracker, definition);

			// add checkbox, if specified
			if (checkBounds != null) {
				checkbox = addCheckControl(applet, checkColor, checkedByDefault, checkBounds, null, null);
			}

			// if bad, print error and disable the checkbox
			if (error != null) {
				if (checkbox != null) {
					checkbox.setState(false);
					checkbox.setEnabled(false);
					checkbox.setForeground( new Color(225, 220, 220) );
				}
				System.err.println("SupportApplet: " + error);
				return;
            }
		}
		catch (Exception e) {
				System.err.println("ERROR: SupportApplet: can't parse '" + definition + "'" + "\n" + e);
		}

		// apply the initial slider range
		action(applet, checkbox, null);
	}
    
    /**
     * Get the current slider state as a FastHashtable for export and storage in the user-view.
     * Only stores enough info so that a new slider can be constructed and set.<br/><br/>
     * null if slider is disabled or its definition failed before the slider was built
     */
	public FastHashtable getState() {
        // Disabled or unbuilt sliders have nothing to restore, so no state is exported.
        if (this.disabled || slider == null)
            return null;
        FastHashtable table = new FastHashtable(7);
        table.put("param", elementName.toLowerCase());
        if (checkbox != null)
            table.put("checkstate", checkbox.getState() ? "true" : "false");

	double left = slider.getLeft();
	double right = slider.getRight();
	if (DEBUG) {
	    System.out.println("SAE_Slider " + attributeName + ": getState()");
	    System.out.println("\tleft = " + left + ", right = " + right);
	}
	// NEGATIVE_INFINITY is written out as "N/A" so that setState() can map it back.
	String leftValueString;
	if (left == Double.NEGATIVE_INFINITY)
		leftValueString = "N/A";
	else {
		if (dateFormat != null)
			leftValueString = dateFormat.format(Statics.fromJulianDate(left));
		else {
			leftValueString = Double.toString(left);
			}
        }

    String rightValueString;
    if (right == Double.NEGATIVE_INFINITY)
        rightValueString = "N/A";
    else {
		if (dateFormat != null)
			rightValueString = dateFormat.format(Statics.fromJulianDate(right));
		else {
			rightValueString = Double.toString(right);
			}
	}
	
        // POSITIVE_INFINITY marks an absent pointer. A single-pointer slider stores one String; a
        // two-pointer slider stores a String[2] of left and right.
        if (left == Double.POSITIVE_INFINITY)
            table.put("value", rightValueString);
        else if (right == Double.POSITIVE_INFINITY)
            table.put("value", leftValueString);
        else {
            table.put("value", new String [] {leftValueString, rightValueString});
            }
        return table;
        }
    
    /**
     * Set the sliders current state.<br/><br/>
     * null on successful set, "Not Found" if the state is not for this slider, or some other error message on failure.
     */
	public String setState(FastHashtable table) {
        String paramName = (String) table.get("param");
        // States for other sliders are rejected by name, so a caller can offer one table to every
        // slider until one accepts it.
        if (!elementName.equals(paramName))
            return "Not Found";
        if (disabled)
            return null;
     	try {
        	// set slider values
        	Object valuePair = table.get("value");
        	if (valuePair != null) {
                // A plain String means a single pointer; otherwise the value must be a String[2]
                // in left, right order, matching getState().
                if (valuePair instanceof String) {
                	if (((String) valuePair).equals("N/A")) {
                		slider.setValue(Double.NEGATIVE_INFINITY);
                		}
                	else {
                		// With a date format, values are Julian dates; parseJulianValue() also
                		// accepts a millisecond count.
                		if (dateFormat != null)
                			slider.setValue(parseJulianValue((String) valuePair));
                		else
                			slider.setValue(Double.valueOf((String) valuePair).doubleValue());
                			}
                		}
                else {
                    double [] values = new double [2];
                    String valueText = ((String[]) valuePair)[0];
                    if (valueText.equals("N/A")) {
                		values[0] = Double.NEGATIVE_INFINITY;
                    	}
                    else {
                		if (dateFormat != null)
                			values[0] = parseJulianValue(valueText);
                		else
                			values[0] = Double.valueOf(valueText).doubleValue();
                			}
                		
                    valueText = ((String[]) valuePair)[1];
                    if (valueText.equals("N/A")) {
                		values[1] = Double.NEGATIVE_INFINITY;
                	}
                	else {
                		if (dateFormat != null)
                			values[1] = parseJulianValue(valueText);
                		else
                			values[1] = Double.valueOf(valueText).doubleValue();
                			}
                    slider.setValues(values);
                    }
			}
			
			// set check box
            String checkS = (String) table.get("checkstate");
			// The checkbox state is restored before action() so that an unchecked box turns the
			// filter off instead of applying it.
			if (checkbox != null)
				checkbox.setState(checkS.equals("true"));

			// apply new state
			action(applet, checkbox, null);
			return null;
		}
		catch (Exception e) {
			String msg = "Unable to set state for " + "slider '";
			if (displayName == null)
				msg += paramName;
			else
				msg += displayName;
			return msg + "'";
		}
    }
	
	/**
	 * Generates a set of sliders based on the parameters defined for this applet.
	 * @param applet SupportApplet to which the slider belongs.
	 * @param sliderFlags Slider flags (an int[]) passed to each slider.
	 * @param tracker MediaTracker for the applet.
	 * @param hcdi Data interface, or null.
	 * @return Array of slider objects.
	 */
	public static SupportAppletElement[] generateControls(SupportApplet applet, Object sliderFlags,
		MediaTracker tracker, HCDataInterface hcdi) {
		String paramName;
		String definition;
		FastVector sliderList = new FastVector(5, 5);
		SAE_Slider slider;
		SupportAppletElement[] returnArray;

		// Parameters are read as slider1, slider2, ... and the loop stops at the first missing
		// number, so any slider after a gap is never read.
		for (int i = 1;; i++) {
			paramName = "slider" + i;
			definition = applet.getParameter(paramName);
			if (definition == null) {
				break;
				}
			try {
				// A bad definition does not throw, because the constructor reports and returns, so
				// such sliders are still added (disabled or inert).
				slider = new SAE_Slider(applet, tracker, paramName, definition, (int[]) sliderFlags, hcdi);
				sliderList.addElement(slider);
				}
			catch (Exception e) {
				System.err.println("Error creating slider " + i + ":");
				e.printStackTrace();
				}
			}
		returnArray = new SupportAppletElement[0];
		if (sliderList.size() > 0) {
			returnArray = new SupportAppletElement[sliderList.size()];
			sliderList.copyInto(returnArray);
			}
		return returnArray;
		}

	private boolean disabled = false;
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Returns true if the control variable maps to this slider.
	 * @param control Control object to be tested.
	 * @return True if the control object is associated with the slider; false otherwise.
	 */
	public boolean usesControl(Object control) {
		if (control == null) {
			return false;
			}
		if (control == slider  ||  control == checkbox) {
			return true;
			}
		return false;
		}

	/**
	 * Returns the primary control (the slider).
	 * @return The slider.
	 */
	public Component getPrimaryControl() {
		return slider;
		}

	/**
	 * Responds to a change in the state of the checkbox.  If the control is the checkbox or null,
	 * the current slider range is applied.
	 * @param applet SupportApplet object.
	 * @param control Control object whose state changed.
	 * @param event An action event, or null.
	 */
	public void action(SupportApplet applet, Object control, Object event) {
		Double leftValue, rightValue;

		if (disabled || slider == null) {
			return;
			}
		// Only the checkbox or a null control triggers a reapply; pointer movement arrives through
		// AdvSliderChanged().
		if (control == checkbox  ||  control == null) {
			// turn off or create and apply filter
			try {

				leftValue = new Double(slider.getLeft());
				rightValue = new Double(slider.getRight());
				applyRange(leftValue.doubleValue(), rightValue.doubleValue());
				}
			catch (Exception e) {
				System.err.println("SAE_Slider " + attributeName + ": Error getting slider value. ");
				e.printStackTrace();
				}
			}
		}

	/**
	 * Responds to changes in the slider position.  Updates while dragging are limited to one per
	 * minimum interval.
	 * @param event AdvSlider change event.
	 */
	public void AdvSliderChanged(AdvSliderEvent event) {
		
		if (disabled) {
			return;
			}

		// Any pointer movement checks the box, so dragging always turns the filter back on.
		if (checkbox != null) {
			checkbox.setState(true);
			}
		// Throttle while dragging: the first adjusting event is only recorded and not applied.
		// Later adjusting events are applied once minInterval has passed since the last update.
		// With minInterval at Long.MAX_VALUE (spec value -1), no drag event passes.
		if (event.isAdjusting) {

			// don't send this event
			if (pendingEvent != null) {
				if (System.currentTimeMillis() - lastUpdateTime < minInterval) {
					return;
					}
				}
			else {
				lastUpdateTime = System.currentTimeMillis();
				pendingEvent = event;
				return;
				}
			}
		else {
			// A release event is always applied and resets the throttle for the next drag.
			pendingEvent = null;
			}

		lastUpdateTime = System.currentTimeMillis();

		if (DEBUG) {
			System.out.println("SAE_Slider " + attributeName + " AdvSliderChanged: left = " + event.leftValue + ", right = " + event.rightValue);
			}
		applyRange(event.leftValue, event.rightValue);
		}

	/**
	 * Repaints the slider and the label image, if an image is present.
	 * @param g Graphics context.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (labelBounds != null  &&  indicatorImage != null) {
			paintLabelImage(g, labelBounds, indicatorImage);
			labelBounds.width = indicatorImage.getWidth(null);
			labelBounds.height = indicatorImage.getHeight(null);
			}
		}


/*------------------------------------------------------------------------------*/
/*--                                                                          --*/
/*--                         Private methods                                  --*/
/*--                         ---------------                                  --*/
/*------------------------------------------------------------------------------*/

	private double parseJulianValue(String str) throws Exception {
		// Falls back to reading the string as milliseconds since the epoch, e.g. "0" gives the
		// Julian date of new Date(0).
		try {
			return Statics.toJulianDate(dateFormat.parse(str));
			}
		catch (Exception e) {
			double d = Double.valueOf(str).doubleValue();
			return Statics.toJulianDate(new Date((long) d));
			}
		}


	private void applyRange(double leftValue, double rightValue) {
		
		if(disabled){
			return;
		}

		BasicFilter[] filters = null;
		HoneycombAppletMessage message = null;

		// create new filter
		if (checkbox == null || checkbox.getState()) {
			filters = createFilters(leftValue, rightValue);
			}

		// generate message
		if (messageType == SetIndicatorMessage.CODE) {
			message = new SetIndicatorMessage(filters, filterGroup, filterAttribute,
					indicatorImage, labelPosition, applet.getID(), elementName);
			if (labelBounds != null) {
				applet.repaint();
				}
			}

		else if (messageType == FilterMessage.CODE) {
			message = new FilterMessage(filters, filterGroup, filterAttribute, applet.getID(), elementName);
			}

		else if (messageType == TransparencyFilterMessage.CODE) {
			message = new TransparencyFilterMessage(filters, filterGroup, filterAttribute, 50, applet.getID(), elementName);
			}

		// post the message, or apply it as a control spec
		if (message != null && dataInterface != null && applet.getFieldAppletID() == null) {
			message.SAEid = saeId;
			PostOffice.post(message, applet.getGroup());
			}
		else {
			String spec = buildControlSpec(message);
			// buildControlSpec() returns null unless the message is a FilterMessage; in that case
			// nothing is applied.
			if (spec != null) {
				applet.applyControlSpec(null, spec);
				}
			}
		}

	/**
	 * Converts a filter message into a ControlSpec string.
	 */
	private String buildControlSpec (HoneycombAppletMessage msg) {

		String result = null;
		// Produces <ControlSpec><FilterGroupSpec ...><FilterDef ...><param
		// .../>...</FilterDef></FilterGroupSpec></ControlSpec>, with one param per non-null value
		// text.
		if (msg != null)
		  if (msg instanceof FilterMessage) {

			StringBuffer records = new StringBuffer();
			records.append ("<ControlSpec>");
			records.append ("<FilterGroupSpec name='");
			records.append (filterGroup);
			records.append ("' type='");
			records.append (msg instanceof TransparencyFilterMessage ? "transparency" : msg instanceof SetIndicatorMessage ? "indicator" : "filter");
			records.append ("' multiSelectOp='");
			records.append ("'>");

			BasicFilter[] filter = (BasicFilter[]) ((FilterMessage) msg).filterObject;
			if (filter != null)
			  for (int i=0; i<filter.length; i++)
				if (filter[i] != null) {
				records.append("<FilterDef attribute='");
				records.append (filter[i].getFirstValueName());
				records.append("' operation='");
				records.append (filter[i].getTypeName());
				records.append("' invert='");
				records.append (filter[i].getNegatedText());
				records.append("'>");

				String firstValue = filter[i].getValueText();
				String otherValue = filter[i].getUpperValueText();
				if (firstValue != null) {
					records.append ("<param value='");
					records.append (URL_IO.xmlEncode(firstValue));
					records.append ("' />");
				}
				if (otherValue != null) {
					records.append ("<param value='");
					records.append (URL_IO.xmlEncode(otherValue));
					records.append ("' />");
				}
				records.append ("</FilterDef>");
				}

			if (msg instanceof SetIndicatorMessage) {
				records.append ("<image_location value='");
				records.append (new String[] {"", "TL", "TR", "CT", "BL", "BR"}[labelPosition]);
				records.append ("'/><image_path value='");
				records.append (indicatorPath);
				records.append ("'/>");
				}
			records.append("</FilterGroupSpec></ControlSpec>");
			result = records.toString();
			}

		return result;
		}


	private void paintLabelImage(Graphics g, Rectangle bounds, Image image) {
		// The clearing is drawn through a disposable copy so that the clip does not limit the
		// image drawn on g afterwards.
		Graphics backG = g.create();
		backG.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
		if (backgroundImage != null) {
			// The background is drawn at 0,0 and clipped to the label area, so only that area of
			// the background shows through.
			backG.drawImage(backgroundImage, 0, 0, null);
			}
		else {
			backG.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		backG.dispose();
		g.drawImage(image, bounds.x, bounds.y, null);
		}

	private int parseLabelPosition(String labelPositionString) {
		if (labelPositionString.equalsIgnoreCase("TL")) {
			return 1;
			}
		else if (labelPositionString.equalsIgnoreCase("TR")) {
			return 2;
			}
		else if (labelPositionString.equalsIgnoreCase("CT")) {
			return 3;
			}
		else if (labelPositionString.equalsIgnoreCase("BL")) {
			return 4;
			}
		else if (labelPositionString.equalsIgnoreCase("BR")) {
			return 5;
			}
		// Unknown codes fall back to the same position as "TR".
		return 2;
		}


	private void storeValues(double leftValue, double rightValue) {
		// For a single-pointer slider, a left value of POSITIVE_INFINITY means the pointer is the
		// right one, so its value is kept.
		if (filterValues.length == 1) {
			if (leftValue == Double.POSITIVE_INFINITY) {
				filterValues[0] = new Double(rightValue);
				}
			else {
				filterValues[0] = new Double(leftValue);
				}
			}
		else {
			filterValues[0] = new Double(leftValue);
			filterValues[1] = new Double(rightValue);
			}
		}

	/**
	 * Returns null for any other message type, so no filter is sent.
	 */
	private BasicFilter[] createFilters(double leftValue, double rightValue) {
		if (messageType == FilterMessage.CODE || messageType == SetIndicatorMessage.CODE
			|| messageType == TransparencyFilterMessage.CODE) {
			storeValues(leftValue, rightValue);
			BasicFilter filters[] = new BasicFilter[1];
			filters[0] = createFilter();
			return filters;
			}
		return null;
		}

	private BasicFilter createFilter() {
		String attributeNames[] =  new String[1];
		attributeNames[0] = attributeName;

		BasicFilter filter = null;
		Double value;
		Double value2;
		try {
			value = filterValues[0];
			switch (filterOperation) {
				// EQ, LT and LTE take one value; RANGE_GTE_LTE takes two and needs filterValues of
				// length 2, otherwise null is returned.
				case BasicFilter.EQ:
				case BasicFilter.LT:
				case BasicFilter.LTE:
					// convert Julian dates to milliseconds when a date format is used
					if (!VersionUtil.isAtLeast(sliderFlags, 5.0) && dateFormat != null) {
						value = new Double(Statics.fromJulianDate(value).getTime());
						}
					filter = new BasicFilter(invertFilter,
										filterOperation,
										attributeNames,
										value,
										null);
					break;
						
				case BasicFilter.RANGE_GTE_LTE:
					if (filterValues.length != 2) {
						return null;
						}
					value2 = filterValues[1];
					if (!VersionUtil.isAtLeast(sliderFlags, 5.0) && dateFormat != null) {
						value = new Double(Statics.fromJulianDate(value).getTime());
						value2 = new Double(Statics.fromJulianDate(value2).getTime());
						}
					filter = new BasicFilter(invertFilter,
										filterOperation,
										attributeNames,
										value,
										value2);
					break;
				}
			// Unknown operations leave the filter null.
			return filter;  // null for unknown filter operations
			}
		catch (Exception e) {
			System.err.println("ERROR: in SAE_Slider: bad filter definition");
			return filter;
			}
		}


	private String parseDefinition(Applet applet, MediaTracker tracker, String definition) throws Exception {
		int index;
		String[] tokens;
		boolean edgeFlag;
		String location, labelSpec, rangeString;
		String[] dateFormatTokens;
		String[] rangeTokens;
		double[] valueRange;
		double[] minMaxRanges = new double[2];
		double[] halfFilter;
		boolean updatedMin = false;
		boolean updatedMax = false;
		String imageSpec;
		String colorSpecs;
		String[] colorTokens;
		String[] imageTokens;
		boolean transparencyFlag;

		if (definition == null) {
			return "no definition";
			}

		// get the tokens
		try {
			tokens = parseTokens(definition, "|", true);

			// exit now if not enough parameters
			if (tokens.length < 18) {
				// Fewer than 18 '|' fields is rejected before any field is read.
				return "not enough parameters in definition";
				}

			// separate one at a time
			index = 0;

			// get location string(s), label specification, and slider parameter
			location = tokens[index++];
			labelSpec = tokens[index++];
			attributeName = tokens[index++];

			// check for default check box state (^F or ^T)
			int caretIndex;
			// The caret must come after at least one character. Anything after it other than "T"
			// (any case) turns the checkbox off by default.
			if ((caretIndex = location.indexOf('^')) > 0) {
				checkedByDefault = location.substring(caretIndex+1).equalsIgnoreCase("T");
				location = location.substring(0, caretIndex);
				}

			// get pointer size, optionally followed by ",t" or ",f"; defaults are 1.0 and true
			double ptrSize = 1.0;
			boolean showPointerValues = true;
			try {
				int commaIndex;
				// A pointer size that fails to parse keeps the defaults of 1.0 and true.
				if ((commaIndex = tokens[index].indexOf(',')) > 0) {
					ptrSize = new Double(tokens[index++].substring(0, commaIndex++)).doubleValue();
					showPointerValues = tokens[index - 1].substring(commaIndex).equalsIgnoreCase("t");
					}
				else {
					ptrSize = new Double(tokens[index++]).doubleValue();
					}
				}
			catch (Exception e) {
				}


			dateFormatTokens = parseTokens(tokens[index++], ",", true);
			if (dateFormatTokens.length == 0 || dateFormatTokens[0].length() == 0) {
				dateFormat = null;
				}
			else {
				dateFormat = new SimpleDateFormat(dateFormatTokens[0]);
				}

			// get range, convert or resolve min and max
			rangeTokens = parseTokens(tokens[index++], ",", true);
			valueRange = new double[2];

			// The data range is fetched only if _min or _max is used; otherwise minMaxRanges stays
			// {0, 0} and no rounding is done below.
			if (rangeTokens[0].equalsIgnoreCase("_min")
				 ||  rangeTokens[1].equalsIgnoreCase("_max")) {
				if (dataInterface != null) {
					minMaxRanges = ((FieldApplet) dataInterface).getMinMaxRanges(attributeName);
				}
				else {
					String funcSpec = this.applet.getParameter("js_getMinMaxRanges");
					minMaxRanges = this.applet.getMinMaxRanges(funcSpec, attributeName);
				}
				if (DEBUG) {
					System.out.println("SAE_Slider " + attributeName + ": min = " + minMaxRanges[0] + ", max = " + minMaxRanges[1]);
				}
			}

			if (rangeTokens[0].equalsIgnoreCase("_min")) {
				valueRange[0] = minMaxRanges[0];
				updatedMin = true;
				}
			else if (dateFormat != null) {
				valueRange[0] = Statics.toJulianDate(dateFormat.parse(rangeTokens[0]));
				}
			else {
				valueRange[0] = new Double(rangeTokens[0]);
				}
			if (rangeTokens[1].equalsIgnoreCase("_max")) {
				valueRange[1] = minMaxRanges[1];
				updatedMax = true;
				}
			else if (dateFormat != null) {
				valueRange[1] = Statics.toJulianDate(dateFormat.parse(rangeTokens[1]));
				}
			else {
				valueRange[1] = new Double(rangeTokens[1]);
				}

			// NEGATIVE_INFINITY from the data range means the attribute has no values.
			if (valueRange[1] == Double.NEGATIVE_INFINITY || valueRange[0] == Double.NEGATIVE_INFINITY) {
				// this attribute has no range, so disable the slider
				disabled = true;
				System.out.println("Slider " + attributeName + ": attribute \"" + attributeName + "\" has no values; slider will be disabled");
            }
			else if (valueRange[1]-valueRange[0] == 0 || valueRange[1] == valueRange[0]) {
				disabled = true;
				System.out.println("Slider " + attributeName + ": min value == max value == " + valueRange[0] +"; slider will be disabled");
			}

			// get ranges
			rangeString = tokens[index++];
			rangeTokens = parseTokens(rangeString, ",", true);
			// POSITIVE_INFINITY marks an absent initial pointer; an empty first value makes a
			// single-pointer slider that uses the right pointer.
			halfFilter = new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};

			edgeFlag = tokens[index++].equalsIgnoreCase("T");

			boolean somethingWrong = false;
			if (rangeTokens[0].length() > 0) {
				if (rangeTokens[0].equalsIgnoreCase("_min")) {
					halfFilter[0] = valueRange[0];
				} else if (rangeTokens[0].equalsIgnoreCase("_max")) {
					halfFilter[0] = valueRange[1];
				} else {
					try {
						if (dateFormat != null) {
							halfFilter[0] = Statics.toJulianDate(dateFormat.parse(rangeTokens[0]));
						} else {
							halfFilter[0] = new Double(rangeTokens[0]);
						}
					} catch (Exception e) {
						// A bad first value falls back to the range minimum and is reported
						// through setNA().
						somethingWrong = true;
						halfFilter[0] = valueRange[0];
					}
				}
			}
			if (rangeTokens[1].equalsIgnoreCase("_max")) {
				halfFilter[1] = valueRange[1];
			} else if (rangeTokens[1].equalsIgnoreCase("_min")) {
				halfFilter[1] = valueRange[0];
			} else {
				try {
					if (dateFormat != null) {
						halfFilter[1] = Statics.toJulianDate(dateFormat.parse(rangeTokens[1]));
					} else {
						halfFilter[1] = new Double(rangeTokens[1]);
					}

				} catch (Exception e) {
				}
			}

			// set filter operation and values
			filterOperation = BasicFilter.EQ;
			// Right pointer only: LTE when filled, else EQ. Left pointer only: LT, inverted, when
			// filled, else EQ. Both pointers: RANGE_GTE_LTE.
			if (halfFilter[0] == Double.POSITIVE_INFINITY) {
				if (edgeFlag)
					filterOperation = BasicFilter.LTE;
				filterValues = new Double[1];
			} else if (halfFilter[1] == Double.POSITIVE_INFINITY) {
				if (edgeFlag) {
					filterOperation = BasicFilter.LT;
					invertFilter = true;
				}
				filterValues = new Double[1];
			} else {
				filterOperation = BasicFilter.RANGE_GTE_LTE;
				filterValues = new Double[2];
			}
			storeValues(halfFilter[0], halfFilter[1]);

			// create the slider
			slider = new AdvSlider(ptrSize, showPointerValues, valueRange[0], valueRange[1], halfFilter[0], halfFilter[1]);


			if (dateFormatTokens.length == 2) {
				slider.setDateFormat(dateFormatTokens[1]);
				}
			else if (dateFormat != null) {
				slider.setDateFormat(dateFormatTokens[0]);
				}
			slider.setFill(edgeFlag);
			slider.setSnapTo(tokens[index++].equalsIgnoreCase("T"));

			boolean naLabelGiven = false;
			String naText = "";
			double naPosition = 0.15;

			// The N/A label is used only if both its text and a numeric position parse; 0.15 is
			// never used otherwise.
			try {
				rangeTokens = parseTokens(tokens[index++], ",", true);
				naPosition = new Double(rangeTokens[1]).doubleValue();
				naText = rangeTokens[0];
				naLabelGiven = true;
				}
			catch (Exception e) {
				}

			// x padding
			try {
				slider.setXSpacing(Integer.parseInt(tokens[index++]));
				}
			catch (Exception e) {
				}

			// Number of significant digits -- default is 2 digits
			sigDigits = 2;
			try {
				// If the digits field fails to parse, sigDigits stays 2 and the slider is not
				// told.
				sigDigits = Integer.parseInt(tokens[index++]);
				slider.setSigDigits(sigDigits);
			}
			catch (Exception e) {
				}

			// colors
			colorSpecs = tokens[index++];
			colorTokens = parseTokens(colorSpecs, ",");
			// Both colors must be given; one that parseColor() rejects is skipped.
			if (colorTokens.length == 2) {
				Color color = parseColor(colorTokens[0]);
				if (color != null) {
					slider.setBarColor(color);
					}
				color = parseColor(colorTokens[1]);
				if (color != null) {
					slider.setPointerLabelColor(color);
					}
				}

			// get image with alignment, or 'transparency'
			imageSpec = tokens[index++];
			imageTokens = parseTokens(imageSpec, ",", true);
			transparencyFlag = false;
			if (imageTokens.length == 2) {

				// set the label position and load the indicator image
				labelPosition = parseLabelPosition(imageTokens[0]);
				try {
					indicatorImage = this.applet.getImage(this.applet.getDocumentBase(), imageTokens[1]);
					indicatorPath = imageTokens[1];

					// have the tracker download it
					tracker.addImage(indicatorImage, 2);
					// Blocks until the image is loaded, then frees tracker ID 2 for reuse. On
					// failure the image is null, so the slider falls back to plain filter
					// messages.
					tracker.waitForID(2);
					tracker.removeImage(indicatorImage);
					}
				catch (Exception e) {
					System.err.println("ERROR: can't load image: " + imageTokens[1] + " (" + e + ")");
					indicatorImage = null;
					}
				}

			else if (imageTokens.length == 1 && imageTokens[0].equalsIgnoreCase("transparency")) {
				transparencyFlag = true;
				}

			// sub-tick count
			try {
				slider.setSubTicks(Integer.parseInt(tokens[index++]));
				}
			catch (Exception e) {
				}


			// minimum interval between slider updates
			try {
				minInterval = Integer.parseInt(tokens[index++]);
				// -1 becomes Long.MAX_VALUE so that the drag throttle in AdvSliderChanged() never
				// lets an update through.
				if (minInterval == -1) {
					minInterval = Long.MAX_VALUE;
					}
				}
			catch (Exception e) {
				}

			// filter groups
			filterGroup = tokens[index++];
			String divLabelSpec = tokens[index++];
			// The range field is the last one read. It must be set before rounding, because the
			// rounding adjusts the definitions it creates.
			setRangeDefinitions(dateFormat, tokens[index], slider, valueRange);

			// if the data min/max have more decimal places than the significant digits,
			// round them so that the labels stay readable
			SliderRangeDefinition maxR = slider.getRangeDefinitionFor(minMaxRanges[1]);
			SliderRangeDefinition minR = slider.getRangeDefinitionFor(minMaxRanges[0]);
			// default multipliers
			double multiMax = 1;
			double multiMin = 1;
			if (minR != null) {
				multiMin = minR.multiplier;  // original multiplier
				}
			if (maxR != null) {
				multiMax = maxR.multiplier;	// original multiplier
				}

			if (updatedMax && sigDigits < Statics.getNumberOfDecimalPlaces(minMaxRanges[1]*multiMax) ) {
				double tmpMax = Statics.truncateWithCeil(minMaxRanges[1]*multiMax, sigDigits);
				tmpMax = tmpMax/multiMax;

				if (maxR != null) {
					// Keeps the +1 margin that setRangeDefinitions() gives a "_max" bound.
					maxR.upperBound = tmpMax+1;
				}
				// Only ends still equal to the data min or max are replaced; explicit values given
				// in the spec are left as they are.
				if (minMaxRanges[1] == valueRange[1]) {
					valueRange[1] = tmpMax;
					}
				if (halfFilter[1] == minMaxRanges[1]) {
					halfFilter[1] = tmpMax;
					}
				minMaxRanges[1] = tmpMax;
				}

			if (updatedMin && sigDigits < Statics.getNumberOfDecimalPlaces(minMaxRanges[0]*multiMin) ) {
				double tmpMin = Statics.truncateWithFloor(minMaxRanges[0]*multiMin, sigDigits);
				tmpMin = tmpMin/multiMin;

				if (minR != null ) {
					minR.lowerBound = tmpMin;
				}
				if (minMaxRanges[0] == valueRange[0]) {
					valueRange[0] = tmpMin;
					}
				if (halfFilter[0] == minMaxRanges[0]) {
					halfFilter[0] = tmpMin;
					}
				minMaxRanges[0] = tmpMin;
				}

			// Pushes the rounded range and pointers to the slider, which was created with the
			// unrounded values.
			if (updatedMin || updatedMax) {
				slider.updateMinMax(valueRange[0], valueRange[1], halfFilter[0], halfFilter[1]);
				}

			// set the N/A label and location
			if (naLabelGiven)
				slider.setNA(naText, naPosition, somethingWrong);


			// set the divider labels
			if (!disabled)
				setDividerLabels(dateFormat, divLabelSpec, slider, valueRange);


			// split out group.attribute
			index = filterGroup.indexOf('.');
			// A '.' at the start or end is an error. With no '.', filterAttribute stays null,
			// which means the whole group.
			if (index == 0  ||  index+1 >= filterGroup.length()) {
				return "bad filter group: " + filterGroup;
				}
			if (index > 0) {
				filterAttribute = filterGroup.substring(index+1);
				filterGroup = filterGroup.substring(0, index);
				}

			// convert location string(s) to rectangles
			Rectangle[] rects = parseRectangles(location);
			// The first rectangle places the slider; a second one, if present, places the
			// checkbox.
			if (rects.length == 0
				 ||  rects[0] == null) {
				return "no location specified";
				}

			// add the slider
			this.applet.add(slider);
			// Disabled sliders are still added and sized, but never get a listener, so they send
			// nothing.
			if (disabled) {
				slider.disable();
				}
			slider.setBounds(rects[0]);
			if (!disabled)
				slider.addAdvSliderListener(this);

			// checkbox bounds, if a second rectangle is specified
			if (rects.length == 2) {
				checkBounds = rects[1];
				}

			// label bounds, if a label is specified
			if (labelSpec.length() > 0) {
				Rectangle labRect = parseLabel(labelSpec);
				if (labRect != null) {
					labelBounds = labRect;
					}
				}

			// Message type precedence: transparency first, then an indicator image, then a plain
			// filter.
			if (!disabled) {
				if (transparencyFlag) {
					messageType = TransparencyFilterMessage.CODE;
					return null;
					}

				if (indicatorImage != null) {
					messageType = SetIndicatorMessage.CODE;
					return null;
					}

				messageType = FilterMessage.CODE;
				return null;
			} else
				return "Slider " + attributeName + " disabled";

			}
		catch (Exception e) {
			e.printStackTrace();
			return "can't parse spec: " + definition;
			}
		}

	private void setDividerLabels(SimpleDateFormat format, String divLabelSpec, AdvSlider slider, double[] valueRange)
			throws Exception{
		String[] dividers = parseTokens(divLabelSpec, ";");
		FastHashtable table = new FastHashtable(11);
		int commaIndex;
		String tempDiv;
		String tempLabel;
		double labelValue;
		for (int i=0; i<dividers.length; i++) {
			commaIndex = dividers[i].indexOf(',');
			// Every divider must have a comma, even if its label is empty.
			tempDiv = dividers[i].substring(0, commaIndex++).trim();
			tempLabel = dividers[i].substring(commaIndex).trim();
			// For "_min" and "_max", the label text is a date display format. With no date format,
			// the label is always the formatted number.
			if (tempDiv.equalsIgnoreCase("_min")) {
				labelValue = valueRange[0];
				if (format == null) {
					tempLabel = Statics.formatNumber(labelValue, sigDigits, true, true, true);
				} else if (tempLabel.length() == 0) {
					// no date divider label format specified, use the slider's; format still
					// parses the dated dividers
					SimpleDateFormat display = slider.getDateFormat();
					tempLabel = display.format(Statics.fromJulianDate(labelValue));
				} else {
					// the label text is a format to display the date divider label in
					try {
						SimpleDateFormat newFormat = new SimpleDateFormat(tempLabel);
						tempLabel = newFormat.format(Statics.fromJulianDate(labelValue));
					} catch (Exception e) {  // date format problem...just use the numerical
						System.err.println("SAE_Slider " + attributeName + ": Invalid divider label date format: " + tempLabel);
						tempLabel = Statics.formatNumber(labelValue, sigDigits, true, true, true);
					}
				}
			}
			else if (tempDiv.equalsIgnoreCase("_max")) {
				labelValue = valueRange[1];
				if (format == null) {
					tempLabel = Statics.formatNumber(labelValue, sigDigits, true, true, true);
				} else if (tempLabel.length() == 0) {
					SimpleDateFormat display = slider.getDateFormat();
					tempLabel = display.format(Statics.fromJulianDate(labelValue));
				} else {
					try {
						SimpleDateFormat newFormat = new SimpleDateFormat(tempLabel);
						tempLabel = newFormat.format(Statics.fromJulianDate(labelValue));
					} catch (Exception e) {  // date format problem...just use the numerical
						System.err.println("SAE_Slider " + attributeName + ": Invalid divider label date format: " + tempLabel);
						tempLabel = Statics.formatNumber(labelValue, sigDigits, true, true, true);
					}
				}
			}
			else {
				if (format != null)
					labelValue = Statics.toJulianDate(format.parse(tempDiv));
				else
					labelValue = new Double(tempDiv).doubleValue();
			}

			// skip divider labels outside of the slider range
			if (valueRange[0] > labelValue || valueRange[1] < labelValue) {
				System.out.println("SAE_Slider " + attributeName + ":  Error in slider divider label for " + tempDiv + " -- outside of slider range");
				continue;
			}

			table.put(new Double(labelValue), tempLabel);
		}
		slider.setLabels(table);
	}

	private void setRangeDefinitions(SimpleDateFormat format, String rangeDef, AdvSlider slider, double[] valueRange)
			throws Exception {
		// "NONE" only hides the labels; no range definitions are created.
		if (rangeDef.equalsIgnoreCase("NONE")) {
			slider.setNoSliderLabels(true);
			return;
		}

		if (disabled) {
		}
		double minRange, maxRange, scale;
		String prefix, suffix;
		String[] ranges = parseTokens(rangeDef, ";");

		for (int i = 0; i < ranges.length; i++) {
			// Each range needs five comma-separated fields: min, max, multiplier, prefix, suffix.
			String[] rangeTokens = parseTokens(ranges[i], ",");
			if (rangeTokens[0].equalsIgnoreCase("_min")) {
				minRange = valueRange[0];
			} else if (format != null) {
				minRange = Statics.toJulianDate(format.parse(rangeTokens[0].trim()));
			} else {
				minRange = new Double(rangeTokens[0].trim()).doubleValue();
			}
			if (rangeTokens[1].equalsIgnoreCase("_max")) {
				// One past the maximum so that the maximum itself falls inside this range.
				maxRange = valueRange[1] + 1;
			} else if (format != null) {
				maxRange = Statics.toJulianDate(format.parse(rangeTokens[1].trim()));
			} else {
				maxRange = new Double(rangeTokens[1].trim()).doubleValue();
			}
			scale = new Double(rangeTokens[2].trim()).doubleValue();
			prefix = rangeTokens[3];
			suffix = rangeTokens[4];
			slider.setRangeDefinition(minRange, maxRange, scale, prefix, suffix);

			// A disabled slider also gets the prefix, suffix and multiplier set directly, from the
			// last range that applies.
			if (disabled && minRange != java.lang.Double.NEGATIVE_INFINITY && maxRange != java.lang.Double.NEGATIVE_INFINITY) {
				slider.setPrefix(prefix);
				slider.setSuffix(suffix);
				slider.setMultiply(scale);
				}
			}
		}

	}
