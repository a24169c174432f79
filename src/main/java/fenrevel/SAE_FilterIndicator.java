/*
 * Builds one applet control that acts as either a filter or an indicator, from a pipe-separated
 * spec string, and turns its state into BasicFilter objects that it then posts. parseSpec fills
 * the option names, the specs table, the images and the bounds, and the constructor then creates
 * the matching AWT control plus a checkbox. User events (action, keyUp, mouseUp) run through
 * getFilterObject and getFilter to postMessage. postMessage sends a FilterMessage or
 * SetIndicatorMessage through PostOffice when a data interface exists; otherwise it hands an XML
 * control spec to the applet. Auto-enumerated lists defer their options until receivePOmessage or
 * updateDynamicEnumOptions fills them.
 */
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
import java.util.HashMap;

import postoffice.FilterMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.NotifyMessage;
import postoffice.PostOffice;
import postoffice.SetIndicatorMessage;

// this element can be either a filter or an indicator
public class SAE_FilterIndicator extends SupportAppletElement {

	/**
	 * Set only at the end of a successful parseSpec, so an element whose spec failed keeps 0, and
	 * getFilterObject and indicatorMessage then return null.
	 */
	int mode;	// FilterMessage.CODE for a filter, SetIndicatorMessage.CODE for an indicator
	/**
	 * subscribesTo matches a message code only when every bit of this mask is present in it and
	 * the element is an auto-enumerated list.
	 */
	int subscriptionMask = NotifyMessage.CODE;

	public static final int FILTER_STATIC = 1;
	public static final int FILTER_COMBO = 2;
	public static final int FILTER_TEXT = 3;
	public static final int FILTER_LIST = 4;
	public static final int FILTER_ADVCOMBO = 5;
	int controlType;		// one of FILTER_STATIC, FILTER_COMBO, FILTER_TEXT, FILTER_LIST or FILTER_ADVCOMBO
	/**
	 * parseSpec splits a "group.item" field at its first dot: "sizes.small" gives filterGroup
	 * "sizes" and filterItem "small"; with no dot filterItem stays null.
	 */
	String filterGroup;
	String filterItem = null;
	String multiSelectOp = null;	// multipleMode filter: one of OR or AND 
	/**
	 * Image name of an AUTO_ENUM_LIST indicator; buildControlSpec falls back to it when the
	 * message image has no per-option path.
	 */
	String imagePath;

	/**
	 * Control bounds. When the size field holds two rectangles, parseSpec may move the first one
	 * into checkBounds and take the second as the control's position.
	 */
	Rectangle bounds = null;
	Rectangle checkBounds = null;
	/**
	 * Hit area for mouseIn; parseSpec nulls it for TEXT, COMBO, ADVCOMBO and LIST controls that
	 * were given two rectangles.
	 */
	Rectangle mouseBounds = null;
	Rectangle imageBounds = null;

	SupportApplet applet = null;
	HCDataInterface dataInterface = null;

	Component control = null;
	Checkbox checkbox;

	/**
	 * Maps each option name to its FilterSpec, or holds the single key "AUTO_ENUM_LIST" for
	 * auto-enumerated lists.
	 */
	FastHashtable specs;
	/**
	 * Option names in spec order; for auto-enumerated lists it is replaced by the current
	 * enumeration values.
	 */
	FastVector options = new FastVector(15,10);
	FastVector values = new FastVector(15,10);
	/**
	 * Per-option images, loaded only for indicators; a failed load adds a null entry so getImage
	 * can still match images to options by index.
	 */
	FastVector images = new FastVector(15,10);
	FastVector imagePaths = new FastVector(15,10);	// option image names, index-aligned with images
	String defaultValue;
	Color color;
	String checkGroupName; // shared CheckboxGroup is used if not null
	boolean filterPosted;	// the last filter posted was not null
	boolean indicator;
	/**
	 * True when the spec's fifth field is "T", ignoring case.
	 */
	boolean checkedInitially = true;
	boolean multiList = false; 
	/**
	 * True when the filter-list field starts with AUTO_ENUM_LIST; the options then come from the
	 * data rather than from the spec.
	 */
	boolean autoEnum = false;
	/**
	 * Code 1 to 5, from getIndicatorLocation.
	 */
	int indicatorLocation;

	/**
	 * Last trimmed text handled by keyUp; key events that leave the text unchanged do not post
	 * again.
	 */
	String lastText = "";
	/**
	 * Initial text of a TEXT control, taken from defaultValue while an EQ, SET or HASTEXT spec is
	 * parsed, unless the default is NODATA.
	 */
	String textValue = "";

	private boolean debug = false;

	protected SAE_FilterIndicator(){
	}


	/**
	 * Returns early, leaving control and checkbox null, when applet or spec is null or when
	 * parseSpec reports an error.
	 */
	public SAE_FilterIndicator(SupportApplet applet, MediaTracker mediaTracker,
		String paramName, String spec, boolean indicator) {

		super();
		if(applet == null || spec == null) return;
		this.dataInterface = applet.getHCDataInterface();
		saeId = getSAEid();
		this.paramName = paramName;
		elementName = paramName;

		this.applet = applet;
		this.indicator = indicator;
		
		String errorMessage;
		if((errorMessage = parseSpec(applet, mediaTracker, spec)) != null){
			System.err.println("ERROR: SupportApplet: " + paramName + ": "
				 + errorMessage);
			return;
		}
		if(controlType == FILTER_COMBO)
			control = addComboControl(applet, options, defaultValue, bounds, autoEnum);
		else if (controlType == FILTER_ADVCOMBO)
			control = addAdvComboControl(applet, options, defaultValue, bounds, autoEnum);
		else if(controlType == FILTER_LIST)
			control = addListControl(applet, options, defaultValue, bounds, multiList);
		else if(controlType == FILTER_TEXT)
			control = addTextFieldControl(applet, textValue, bounds);
		else if(controlType == FILTER_STATIC){
			control = new Label();
			control.setBounds(bounds.x, bounds.y, 0, 0);
		}

		// Elements with the same checkGroupName share one CheckboxGroup stored in
		// applet.reservedTable; the first element to need it creates and stores it, and later ones
		// reuse it.
		CheckboxGroup group = null;
		if(checkGroupName != null){
			group = (CheckboxGroup)applet.reservedTable.get(checkGroupName);
			if(group == null){
				group = new CheckboxGroup();
				applet.reservedTable.put(checkGroupName, group);
			}
		}
		// Without separate check bounds, the checkbox takes the control bounds and is passed the
		// control; with them, it is placed on its own.
		checkbox = addCheckControl(applet, color, checkedInitially,
			checkBounds == null ? bounds : checkBounds,
			checkBounds == null ? control : null, group);

		// install filter if not deferred
		if(!autoEnum){
			// A checked element posts its filter right away through the checkbox branch of action;
			// auto-enumerated lists wait for receivePOmessage to supply options first.
			if(checkbox.getState()) action(applet, checkbox, null);
		}
	}

	@Override
	public FastHashtable getState(){

		FastHashtable ht = new FastHashtable(7);
		ht.put("param", paramName.toLowerCase());
		ht.put("checkstate", checkbox.getState() ? "true" : "false");

		switch(controlType){
			case FILTER_STATIC:
				break;
			case FILTER_COMBO:
				ht.put("value", ((Choice)control).getSelectedItem());
				break;
			case FILTER_TEXT:
				ht.put("value", ((TextField)control).getText().trim());
				break;
			case FILTER_LIST:
				if(((List)control).isMultipleMode())
					ht.put("value", ((List)control).getSelectedItems());
				else
					ht.put("value", ((List)control).getSelectedItem());
				break;
			case FILTER_ADVCOMBO:
				ht.put("value", ((AdvChoice)control).getSelectedItem());
				break;
		}
		return ht;
	}

	@Override
	public String setState(FastHashtable ht){
		String paramName = (String)ht.get("param");

		String nameText = null;

		// A snapshot meant for another parameter is refused with "Not Found" and changes nothing.
		if(!(this.paramName.equals(paramName)))
			return "Not Found";

		try{
			String checkState = (String)ht.get("checkstate");
			// A missing checkstate makes equals throw, which the catch turns into an error text.
			checkbox.setState(checkState.equals("true"));
			Object value = ht.get("value");
			switch(controlType){
				case FILTER_STATIC:
					break;
				// AWT Choice.select(String) leaves the selection unchanged for an absent item, so
				// the comparison that follows detects a value the choice lacks.
				case FILTER_COMBO:
					((Choice)control).select((String)value);
					if(!((String)value).equals(((Choice)control).getSelectedItem()))
						throw new Exception();	// choice not available
					break;
				case FILTER_TEXT:
					((TextField)control).setText((String)value);
					break;
				case FILTER_LIST:
					// Clears first, so only the stored values end up selected.
					deselectAll((List)control);
					if(value != null){
						String[] values;
						// Accepts either one String or a String array, matching the two forms
						// getState writes.
						if(value instanceof java.lang.String) {
							values = new String[1];
							values[0] = (String)value;
						}
						else
							values = (String[])value;
						int items = ((List)control).getItemCount();
						for(int i = 0; i < values.length; i++){
							for(int j = 0; j < items; j++){
								if(((List)control).getItem(j).equals(values[i])){
									((List)control).select(j);
									break;
								}
							}
						}
						// Each value selects its first matching item; if the selected count
						// differs from the number of values, at least one was missing. For values
						// {"a","b","x"} with no "x", 2 differs from 3.
						if(((List)control).getSelectedIndexes().length !=
							values.length){
							nameText = "couldn't find all items";
						}
					}
					break;
				case FILTER_ADVCOMBO:
					((AdvChoice)control).select((String)value);
					if(!((String)value).equals(((AdvChoice)control).getSelectedItem()))
						throw new Exception();	// choice not available
					break;
			}
			// The filter is posted before the missing-items error is raised, so the items that
			// were found stay selected and active while the caller still receives the error text.
			action(applet, checkbox, null);	// update filter
			if(nameText != null) throw new Exception();	// the items found stay selected
		}catch(Exception e){
			String text = "Unable to set state for ";
			if(indicator) text += "indicator '";
			else text += "filter '";
			if(displayName == null)
				text += (paramName + "'");
			else
				text += (displayName + "'");
			if(nameText != null) text += (": " + nameText);
			return text;
		}
		// Null means the whole state was applied.
		return null;
	}


	/**
	 * Reads parameters indicator1, indicator2 and so on until the first one missing, then filter1,
	 * filter2 and so on, so a gap stops the scan. With indicator1 and indicator3 present, only
	 * indicator1 is built.
	 */
	public static SupportAppletElement[] generateControls(
		SupportApplet applet, Object atts, MediaTracker mt)
	{
		FastVector vector = new FastVector(5,5);
		int counter = 1;
		String spec = null;

		while((spec = FieldApplet.parseVersion((int[])atts, 4.0,
			"indicator" + counter, null, applet)) != null){
			vector.addElement(new SAE_FilterIndicator(applet, mt,
				"indicator"+counter++, spec, true));
		}

		counter =1;
		while((spec = FieldApplet.parseVersion((int[])atts, 4.0,
			"filter" + counter, null, applet)) != null){
			vector.addElement(new SAE_FilterIndicator(applet, mt,
				"filter"+counter++, spec, false));
		}


		// Returns an empty array, never null, when no parameter was found.
		SupportAppletElement[]elements = new SupportAppletElement[0];
		if(vector.size() > 0){
			elements = new SupportAppletElement[vector.size()];
			vector.copyInto(elements);
		}

		return elements;
	}

	@Override
	public boolean subscribesTo(int message){
		if(autoEnum == true && (message & subscriptionMask) == subscriptionMask)
			return true;
		return false;
	}

	@Override
	public int getSubscriptions() {
		return(subscriptionMask);
	}

	/**
	 * With a non-empty pathsToAnc, only the control shows the constrained enumeration and options
	 * stays as it was; otherwise options is replaced by the full enumeration. When state is false
	 * the element is unchecked and the four-argument updateListValues is used; when true, the
	 * five-argument form is passed a null default.
	 */
	public void updateDynamicEnumOptions(HashMap pathsToAnc, boolean state) {
		if(!autoEnum) return;
		FilterSpec spec = (FilterSpec)specs.get("AUTO_ENUM_LIST");

		DataTypeInterface dti = null;
		String[] newEnums;
		if(dataInterface != null) {
			dti = dataInterface.getDataType(spec.attribute);
			newEnums = dti.getEnumerations();
		}
		else {
			newEnums = applet.getDefaultEnumerations(null,spec.attribute);
		}

		if(state == false)
			checkbox.setState(false);
		if(pathsToAnc != null && pathsToAnc.size() > 0) {
			String[] enums;
			if(dataInterface != null) {
				enums = dataInterface.getEnumerations(spec.attribute, pathsToAnc);
			}
			else {
				enums = applet.getEnumerationsWithConstraint(null,
						spec.attribute, pathsToAnc);
			}
			FastVector vector = new FastVector(15,10);
			for(int i=0; i<enums.length; i++) vector.addElement(enums[i]);
			if(state == false)
				updateListValues(applet, control, vector, multiList);
			else
				updateListValues(applet, control, vector, null, multiList);
		}
		else {
			options.removeAllElements();
			for(int i=0; i<newEnums.length; i++) options.addElement(newEnums[i]);
			if(state == false)
				updateListValues(applet, control, options, multiList);
			else
				updateListValues(applet, control, options, null, multiList);
		}
	}


	// returns null if the checkbox is not checked, otherwise
	// returns current list selections
	public ArrayList getSelectedValues() {
		// Null means unchecked, which callers can tell apart from an empty selection.
		if(checkbox.getState() == false) return null;
		return getSelectedValues(control);
	}


	/**
	 * Gives the attribute the list enumerates, or null for non-auto-enumerated elements.
	 */
	public String getSpecName() {
		// only for AUTO_ENUM_LISTs
		if(!autoEnum) return null;
		FilterSpec spec = (FilterSpec)specs.get("AUTO_ENUM_LIST");
		return spec.attribute;
	}



	/**
	 * Always unchecks the element. When some leaves are hidden (leaf array length differs from the
	 * visible-leaf count, or, without a data interface, the visible cell count differs from the
	 * total), the control shows only visible enumerations and options is kept; otherwise options
	 * is replaced by the full enumeration.
	 */
	public void updateDynamicEnumOptions(){
		if(!autoEnum) return;
		FilterSpec spec = (FilterSpec)specs.get("AUTO_ENUM_LIST");

		DataTypeInterface dti = null;
		String[] newEnums;
		if(dataInterface != null) {
			dti = dataInterface.getDataType(spec.attribute);
			newEnums = dti.getEnumerations();
		}
		else {
			newEnums = applet.getDefaultEnumerations(null,spec.attribute);
		}

		checkbox.setState(false);
		if((dataInterface != null &&
			(dataInterface.getVisibleLeaves() != null) && (dataInterface.getLeafArray().length !=
			dataInterface.getVisibleLeaves().size())) ||
			(dataInterface == null && applet.countVisibleCells() !=
			applet.countAllCells())){

			String[] visEnums;
			if(dataInterface != null) {
				visEnums = dataInterface.getVisibleEnumerations(spec.attribute);
			}
			else {
				visEnums = applet.getVisibleEnumerations(null,spec.attribute);
			}
			FastVector vector = new FastVector(15,10);
			for(int i=0; i<visEnums.length; i++) vector.addElement(visEnums[i]);
			updateListValues(applet, control, vector, multiList);
		}
		else{
			options.removeAllElements();
			for(int i=0; i<newEnums.length; i++) options.addElement(newEnums[i]);
			updateListValues(applet, control, options, multiList);
		}
	}


	/**
	 * True only for an auto-enumerated list that has not yet received any options.
	 */
	public boolean setInitial(){
		if(autoEnum && options.size() == 0) return(true);
		return(false);
	}


	/**
	 * Puts the stored options back into the control, for example after it showed only visible
	 * enumerations.
	 */
	public void restoreEnumOptions(){
		if(!autoEnum) return;
		updateListValues(applet, control, options, multiList);
	}


	@Override
	public boolean receivePOmessage(HoneycombAppletMessage message) throws Exception {
		if(!autoEnum) return(false);	// only for AUTO_ENUM_LISTs

		DataTypeInterface dti = null;
		FilterSpec spec = (FilterSpec)specs.get("AUTO_ENUM_LIST");
		boolean setInitial = false;

		String[] newEnums;
		if(message != null && message instanceof NotifyMessage) {
			NotifyMessage msg = (NotifyMessage)message;
			HCDataInterface hcdi = msg.hcdi;
			dti = hcdi.getDataType(spec.attribute);
			newEnums = dti.getEnumerations();
		}
		else {
			newEnums = applet.getDefaultEnumerations(null,spec.attribute);
		}

		if(newEnums == null){
			System.err.println("ERROR: " + spec.attribute + " is not an enumeration");
			return(false);
		}

		// Tested before options is cleared: only the first fill selects defaultValue and posts a
		// filter, while later fills pass no default.
		if(autoEnum && options.size() == 0) setInitial = true;
		options.removeAllElements();
		for(int i=0; i<newEnums.length; i++) options.addElement(newEnums[i]);

		if(setInitial){
			updateListValues(applet, control, options, defaultValue, multiList);
			action(applet, checkbox, null);
		}else{
			updateListValues(applet, control, options, null, multiList);
		}

		return(false);
	}

	@Override
	public boolean mouseIn(int x, int y){
		// Stays false whenever mouseBounds is null.
		if(mouseBounds != null && mouseBounds.inside(x,y))
			return(true);
		return(false);
	}

	@Override
	public boolean usesControl(Object ref){
		if(ref != null && (ref == control || ref == checkbox)) return(true);
		return(false);
	}

	@Override
	public FastVector getNames(){
		// Returns the live options vector itself, which later enumeration updates modify.
		return(options);
	}

	@Override
	public Component getPrimaryControl(){
		return control;
	}

	@Override
	public void keyUp(SupportApplet applet, Object ref, int key){
		// Only TEXT controls react. While the box is unchecked, backspace is ignored, but other
		// keys are handled. Empty text unchecks the box and posts a null filter; non-empty text
		// checks it and posts the HASTEXT filter. For example, with the box checked, typing "ab"
		// and then backspace posts "a".
		if(ref != control) return;

		if(controlType == FILTER_TEXT){
			if(checkbox.getState() || key != KeyEvent.VK_BACK_SPACE){
				String text = ((TextField)ref).getText().trim();
				if(!text.equals(lastText)){
					BasicFilter[] filterObject = null;
					if(text.length() > 0)
						filterObject = getFilterObject();
					checkbox.setState(text.length() > 0);
					postMessage(filterObject, null);
					lastText = text;
				}
			}
		}
	}

	@Override
	public void mouseUp(SupportApplet applet, int mx, int my){
		// Toggles the box and reuses the checkbox branch of action, so the filter is posted or
		// removed to match.
		checkbox.setState(!checkbox.getState());
		action(applet, checkbox, null);
	}

	@Override
	public void action(SupportApplet applet, Object ref, Object arg){
		// A multi-select list reporting the applet's deselect-all text clears every selection,
		// unchecks the box and posts a null filter. Any other control event checks the box and
		// posts the current selection along with arg. A checkbox event posts the filter only while
		// the box is checked.
		if(ref == control && ref instanceof List && multiList &&
			applet.deselectAllText.equals(arg)){

			checkbox.setState(false);
			deselectAll((List)control);
			postMessage(null, null);
		}
		else if(ref == control){
			checkbox.setState(true);
			postMessage(getFilterObject(), (String)arg);
		}
		else if(ref == checkbox){
			BasicFilter[] filterObject = null;
			if(checkbox.getState()) filterObject = getFilterObject();
			postMessage(filterObject, null);
		}
	}

	@Override
	public void paint(Graphics g){
		super.paint(g);

		// COMBO and ADVCOMBO controls that are not auto-enumerated show the selected option's
		// image; all other controls show the first image.
		if(imageBounds != null){
			Image image = null;
			if(control instanceof Choice && !autoEnum){
				String item = ((Choice)control).getSelectedItem();
				image = getImage(item);
			}else if(control instanceof AdvChoice && !autoEnum){
				String item = ((AdvChoice)control).getSelectedItem();
				image = getImage(item);
			}
			else if(images.size() > 0){
				image = (Image)images.elementAt(0);
			}
			if(image != null){
				paintItemImage(g, imageBounds, image);
				// Stores the image size so the next paintItemImage clears the whole area the
				// previous image covered.
				imageBounds.width = image.getWidth(null);
				imageBounds.height = image.getHeight(null);
			}
		}
	}

	protected void postMessage(BasicFilter[] filterObject, String string){
		// A box checked in a check group turns the others off without an event, so the filters
		// they posted are taken off here, as unchecking them would.
		for(int i = 0; filterObject != null && checkGroupName != null && i < applet.elements.size(); i++){
			Object e = applet.elements.elementAt(i);
			if(e != this && e instanceof SAE_FilterIndicator && ((SAE_FilterIndicator)e).filterPosted
				&& checkGroupName.equals(((SAE_FilterIndicator)e).checkGroupName))
				((SAE_FilterIndicator)e).postMessage(null, null);
		}
		// Recorded after the group loop, so other members of the check group see only their own
		// earlier posts.
		filterPosted = filterObject != null;
		HoneycombAppletMessage message = null;
		if(mode == SetIndicatorMessage.CODE){	// indicator
			message = indicatorMessage(filterObject, string);
			// Repaints the applet so the indicator image shown by paint follows the new state.
			if(imageBounds != null) applet.repaint();
		}
		else if(mode == FilterMessage.CODE){	// filter
			message = new FilterMessage(filterObject, filterGroup, filterItem, multiSelectOp, applet.getID(), paramName);
			if(debug)
				System.out.println("SAE_FilterIndicator: postMessage: filterGroup=" + filterGroup + " filterItem=" + filterItem + " multiSelectOp=" + multiSelectOp + " ap.getID=" + applet.getID() + " paramName=" + paramName + " arg=" + string);

		}
		// Without a data interface, the message is turned into an XML control spec and applied by
		// the applet; otherwise it is stamped with saeId and posted to the applet's group.
		if(message == null || dataInterface == null) {
			String controlSpec = buildControlSpec(message);
			if(controlSpec != null)
				applet.applyControlSpec(null, controlSpec);
		}
		else {
			message.SAEid = saeId;
			PostOffice.post(message, applet.getGroup());
		}
	}

	/**
	 * Produces XML of the form ControlSpec > FilterGroupSpec > FilterDef with param children, and
	 * for indicators adds image_location and image_path. It returns null for a null message or one
	 * that is not a FilterMessage.
	 */
	private String buildControlSpec(HoneycombAppletMessage message) {
		if(message == null) return(null);
		String controlSpec = null;
		if(message instanceof FilterMessage) {
			StringBuffer sb = new StringBuffer();
			sb.append("<ControlSpec>");
			sb.append("<FilterGroupSpec name='");
			sb.append(filterGroup);
			sb.append("' type='");
			if(indicator)
				sb.append("indicator");
			else
				sb.append("filter");
			sb.append("' multiSelectOp='");
			// For non-multi lists multiSelectOp is null, and StringBuffer writes it as the text
			// "null".
			sb.append(multiSelectOp);
			sb.append("' item='");
			sb.append(applet.getID()+";"+message.SAEname);
			sb.append("'>");

			BasicFilter[] filters = (BasicFilter[])((FilterMessage)message).filterObject;
			if(filters != null) {
				for(int i=0; i<filters.length; i++) {
	
					// Null entries come from getFilter failures and are left out of the spec.
					if(filters[i] == null) continue;

					sb.append("<FilterDef attribute='");
					sb.append(filters[i].getFirstValueName());
					sb.append("' operation='");
					sb.append(filters[i].getTypeName());
					sb.append("' invert='");
					sb.append(filters[i].getNegatedText());
					sb.append("'>");
					String val1 = filters[i].getValueText();
					String val2 = filters[i].getUpperValueText();
					if(val1 != null) {
						sb.append("<param value='");
						// Parameter values are XML-encoded, but the group name and the attribute
						// names are appended as they are.
						sb.append(URL_IO.xmlEncode(val1));
						sb.append("' />");
					}
					if(val2 != null) {
						sb.append("<param value='");
						sb.append(URL_IO.xmlEncode(val2));
						sb.append("' />");
					}
					sb.append("</FilterDef>");
				}
			}
			if(this.indicator == true) {
				sb.append("<image_location value='");
				String val = "TR";
				// Maps codes 1 to 5 back to the letters getIndicatorLocation reads; any other code
				// gives TR.
				if(((SetIndicatorMessage)message).location == 1) val="TL";
				else if(((SetIndicatorMessage)message).location == 2) val="TR";
				else if(((SetIndicatorMessage)message).location == 3) val="CT";
				else if(((SetIndicatorMessage)message).location == 4) val="BL";
				else if(((SetIndicatorMessage)message).location == 5) val="BR";
				sb.append(val);
				sb.append("'/>");
				// the path of the image the message carries
				int k = images.indexOf(((SetIndicatorMessage)message).image);
				String path = k >= 0 && k < imagePaths.size() ? (String)imagePaths.elementAt(k) : imagePath;
				if(path != null) {
					sb.append("<image_path value='");
					sb.append(path);
					sb.append("'/>");
				}
			}
			sb.append("</FilterGroupSpec></ControlSpec>");
			controlSpec = sb.toString();
		}
		return(controlSpec);
	}

	/**
	 * Erases only the image rectangle by drawing the background image (or clearing) through a
	 * clipped copy of g, disposes that copy, and then draws the image through the original
	 * unclipped g.
	 */
	protected void paintItemImage(Graphics g, Rectangle bounds, Image image){

		Graphics gimg = g.create();
		gimg.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);

		if(backgroundImage != null)
			gimg.drawImage(backgroundImage, 0, 0, null);
		else
			gimg.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);
		gimg.dispose();
		g.drawImage(image, bounds.x, bounds.y, null);
	}

	/**
	 * Linear search of options; returns the image at the matching index, or null when there are no
	 * images or no option matches.
	 */
	protected Image getImage(String option){
		if(images.size() > 0){	// i.e., there are images
			for(int i = 0; i < options.size(); i++){
				if(((String)options.elementAt(i)).equals(option)){
					return (Image)images.elementAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * Unknown codes fall back to 2 (TR), the same default buildControlSpec uses.
	 */
	protected int getIndicatorLocation(String loc){
		if(loc.equalsIgnoreCase("TL")) return 1;
		else if(loc.equalsIgnoreCase("TR")) return 2;
		else if(loc.equalsIgnoreCase("CT")) return 3;
		else if(loc.equalsIgnoreCase("BL")) return 4;
		else if(loc.equalsIgnoreCase("BR")) return 5;
		else return 2;
	}

	protected BasicFilter[] getFilterObject(){
		if(mode != FilterMessage.CODE &&
			mode != SetIndicatorMessage.CODE) return null;
		String item = null;
		String[] items = null;

		// STATIC and TEXT controls carry one spec, so the first option names it.
		if(controlType == FILTER_STATIC || controlType == FILTER_TEXT)
			item = (String)options.elementAt(0);
		else if(controlType == FILTER_COMBO)
			item = ((Choice)control).getSelectedItem();
		else if(controlType == FILTER_ADVCOMBO)
			item = ((AdvChoice)control).getSelectedItem();
		else if(controlType == FILTER_LIST){
			// AWT List.getSelectedItem returns null when zero or several items are selected; the
			// array form then collects the several.
			item = ((List)control).getSelectedItem();
			if(item == null)
				items = ((List)control).getSelectedItems();
		}
		BasicFilter[] filters = null;	
		// Builds one filter per selected item. When nothing is selected, the checkbox is unchecked
		// and null is returned. Array entries may be null when getFilter fails.
		if(items != null && (items.length > 0)){
			checkbox.enable();
			filters = new BasicFilter[items.length];
			for(int i=0; i<items.length; i++) {
				filters[i] = getFilter(items[i]);
			}
		}
		else if(item != null){
			checkbox.enable();
			filters = new BasicFilter[1];
			filters[0] = getFilter(item);
		}
		else checkbox.setState(false);
		return(filters);
	}

	/**
	 * Auto-enumerated lists share one spec and use the item as the compared value; other controls
	 * look up the spec by option name. A NULLFILTER spec has a null attribute and yields no
	 * filter.
	 */
	protected BasicFilter getFilter(String item){
		FilterSpec spec;
		if(autoEnum){
			spec = (FilterSpec)specs.get("AUTO_ENUM_LIST");
		} else {
			spec = (FilterSpec)specs.get(item);
		}
		if(spec == null) return null;
		if(spec.attribute == null) return null;

		if(debug) {
			System.out.println("SAE_FilterIndicator: getFilter: item=" + item +" spec.name=" + spec.attribute + " spec.op=" + spec.operation + " spec.invert=" + spec.negated + " spec.option_id=" + spec.optionId);
			if(spec.values != null)
				System.out.println("spec.values[0]=" + spec.values[0]);
			if(spec.textValues != null)
				System.out.println("spec.textFields[0]=" + spec.textValues[0]);
		}

		Double value = null;
		String attributeName = spec.attribute;

		try{

			switch(spec.operation){
				case BasicFilter.EQ:	// EQ / NEQ
					// An EQ spec whose value did not parse as a number keeps values[0] null and
					// compares text instead. For example, "Red,EQ,F,color,red" compares with
					// textValues[0] "red".
					if(autoEnum) return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, item, null);
					if(spec.values[0] == null) return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, spec.textValues[0], null);
					value = spec.values[0];
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, value, null);
				// GT and GTE arrive here as negated LTE and LT, converted by parseFilterSpec.
				case BasicFilter.LT:	// LT / GTE
				case BasicFilter.LTE:	// LTE / GT
				case BasicFilter.BITTEST:
					value = spec.values[0];
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, value, null);
				case BasicFilter.BOOL:
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, value, null);
				case BasicFilter.SETMEMBER:	// SET
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, spec.values, spec.textValues);
				// For controls other than TEXT, the text matched is spec.attribute itself; TEXT
				// controls use the typed text. Empty text or a pattern TextMatcher cannot parse
				// gives no filter, and the names passed are textValues rather than the attribute.
				case BasicFilter.HASTEXT: {
					String filterString;
					TextMatcher tm;

					if(controlType != FILTER_TEXT) filterString = spec.attribute;
					else filterString = ((TextField)control).getText().trim();

					if(filterString.length() == 0) return null;

					try{
						tm = TextMatcher.parse(filterString.toLowerCase());
					}catch(Exception e){
						return null;
					}
					return new BasicFilter(spec.negated, spec.operation, spec.textValues, tm, null);
					}
				case BasicFilter.RANGE_GT_LT :     // ()
				case BasicFilter.RANGE_GT_LTE :     // (]
				case BasicFilter.RANGE_GTE_LT :    // [)
				case BasicFilter.RANGE_GTE_LTE :    // []
					// A range needs a lower value and an upper value; with fewer than two, no
					// filter is built.
					if(spec.values.length < 2) return null;
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, spec.values[0], spec.values[1]);
				case BasicFilter.NO_VALUE:
					return new BasicFilter(spec.negated, spec.operation, new String[]{attributeName}, value, null);
			}
		}catch(Exception e){
			System.err.println("ERROR: in SAE_FilterIndicator: bad filter def for: " + item);
			return null;
		}
		return null;
	}

	// indicator use only
	protected SetIndicatorMessage indicatorMessage(BasicFilter[] obj,
			String arg){

		// Picks the image: a TEXT control or no control uses the first image; otherwise the item
		// comes from arg, else from the selected choice item, else from the first option.
		// Auto-enumerated lists always use their single image.
		if(mode != SetIndicatorMessage.CODE) return null;

		Image image;
		if(control == null || control instanceof TextField){
			image = (Image)images.elementAt(0);
		}
		else{
			String item = arg;
			if(item == null){	// just checking on/off
				if(control instanceof Choice)
					item = ((Choice)control).getSelectedItem();
				else if(control instanceof AdvChoice)
					item = ((AdvChoice)control).getSelectedItem();
				else
					item = (String)options.elementAt(0);
			}

			if(autoEnum) image = (Image)images.elementAt(0);
			else image = getImage(item);
		}

		// An unchecked box still sends a message with its image and location, but with no filters.
		if(!checkbox.getState()) obj = null;	// indicator checkbox is off

		return new SetIndicatorMessage(obj, filterGroup, filterItem, multiSelectOp, image, indicatorLocation, applet.getID(), paramName);
	}

	protected String parseSpec(SupportApplet applet, MediaTracker mediaTracker,
		String spec){
		// Fields split on "|" are: title, type, size, image label, checked, color, location
		// (indicators only), filter group, default value and filter list. Filters need at least 9
		// fields; indicators need exactly 10.
		if(spec == null) return "no definition";

		String[] strings = parseTokens(spec, "|");
		if(strings.length < 9) return "missing part of definition";
		int def = 0;

		String title = strings[def++].trim();
		String type = strings[def++].trim().toUpperCase();
		if(type.equals("STATIC")) controlType = FILTER_STATIC;
		else if(type.equals("COMBO")) controlType = FILTER_COMBO;
		else if(type.equals("ADVCOMBO")) controlType = FILTER_ADVCOMBO;
		else if(type.equals("TEXT")) controlType = FILTER_TEXT;
		else if(type.startsWith("LIST")){
			controlType = FILTER_LIST;
			// "LIST" alone gives a single-select list, any type containing MULTI gives a
			// multi-select list with OR, and one also containing AND, such as "LIST_MULTI_AND",
			// uses AND.
			if(type.indexOf("MULTI") != -1){
				multiList = true;
				multiSelectOp = "OR";
				if( type.indexOf("AND") != -1) {
				 	if(Statics.INSTRUMENT)
						System.out.println("parseSpec: Found list.multi.AND operator");
					multiSelectOp = "AND";
				}
			}
		}
		else return "unknown type";

		String size = strings[def++].trim();
		String imageLabel = strings[def++];
		checkedInitially = strings[def++].trim().equalsIgnoreCase("T");
		color = parseColor(strings[def++].trim());

		if(indicator){
			if(strings.length != 10)
				return "missing part of definition";
			indicatorLocation = getIndicatorLocation(strings[def++].trim());
		}

		filterGroup = strings[def++].trim();
		int pindex = filterGroup.indexOf('.');
		// Rejects a dot at the start or the end: ".x" and "x." are errors, while a group with no
		// dot keeps the whole text.
		if(pindex == 0 || (pindex + 1) >= filterGroup.length())
			return "bad filtergroup: " + filterGroup;
		if(pindex > 0) {
			filterItem = filterGroup.substring(pindex + 1);
			filterGroup = filterGroup.substring(0, pindex);
		}

		// Must be set before the filter list is parsed, because parseFilterSpec reads
		// defaultValue.
		defaultValue = strings[def++].trim();

		String errorMessage;
		if(indicator){
			// Indicators pass the applet and media tracker so images load. When setupAutoEnums
			// declines, for example an indicator's AUTO_ENUM_LIST without an image name, the field
			// is parsed as an ordinary filter list.
			if((autoEnum = setupAutoEnums(strings[def], applet, mediaTracker)) == false){
				if((errorMessage = parseFilterList(strings[def++],
					applet, mediaTracker)) != null)
					return "error in filter list: " + errorMessage; 
			}
		} else {
			if((autoEnum = setupAutoEnums(strings[def], null, null)) == false){
				if((errorMessage = parseFilterList(strings[def++],
					applet, null)) != null)
					return "error in filter list: " + errorMessage; 
			}
		}

		// set checkGroupName
		pindex = title.indexOf('.');
		// A title such as "Label.grp" puts the element in check group "grp"; a dot at the start or
		// the end leaves no group.
		checkGroupName = pindex >= 1 && pindex + 1 < title.length() ?
			title.substring(pindex + 1) : null;

		Rectangle rects[] = parseRectangles(size);
		if(rects.length == 0 || rects[0] == null)
			return "bad size definition: " + size;

		bounds = rects[0];
		if(rects.length == 2){
			mouseBounds = rects[1];
			if(mouseBounds == null)
				return "bad size definition: " + size;
			// For TEXT, COMBO and ADVCOMBO controls, the first rectangle holds the checkbox and
			// the second holds the control.
			if(controlType == FILTER_TEXT || controlType == FILTER_COMBO ||
				controlType == FILTER_ADVCOMBO){
				checkBounds = bounds;
				bounds = mouseBounds;
				mouseBounds = null;
			}
			else if(controlType == FILTER_LIST){
				// For lists, the checkbox gets a zero-size box at the first rectangle's origin,
				// and the list moves to the second rectangle's origin while keeping the first
				// rectangle's size.
				checkBounds = new Rectangle(bounds.x, bounds.y, 0, 0);
				bounds.x = mouseBounds.x;
				bounds.y = mouseBounds.y;
				mouseBounds = null;
			}
		}
		if(controlType == FILTER_ADVCOMBO) {
			// An ADVCOMBO given zero height gets 100.
			if(bounds.height == 0) bounds.height = 100; 
		}

		if(imageLabel.length() > 0){
			Rectangle imageBounds = parseLabel(imageLabel);
			// An image label that does not parse leaves imageBounds null, so paint shows no image.
			if(imageBounds != null) 
				this.imageBounds = imageBounds;
		}

		if(indicator)
			mode = SetIndicatorMessage.CODE;
		else
			mode = FilterMessage.CODE;

		return null;
	}

	protected boolean setupAutoEnums(String def, Applet app, MediaTracker mt){
		if(def == null) return(false);
		if(!(def.trim().startsWith("AUTO_ENUM_LIST"))) return(false);

		// Expects "AUTO_ENUM_LIST,attribute" plus an image name for indicators. It creates one EQ
		// spec with no values, so getFilter compares against the selected item.
		String[] flist = parseTokens(def,",",true);
		if(flist.length < 2) return(false);
		FilterSpec filterSpec = new FilterSpec();
		filterSpec.operation = BasicFilter.EQ;
		filterSpec.attribute = flist[1];
		filterSpec.values = null;
		filterSpec.textValues = null;

		if(app != null && indicator){
			try{
				if(flist.length < 3) return(false);
				String imageName = flist[2];
				loadImage(app, mt, imageName, 2, images);
				imagePath = imageName;
			}catch (Exception e){
				// A failed load still adds a null image so the images vector keeps one entry.
				images.addElement(null);
			}
		}
		if(specs == null) specs = new FastHashtable(1);
		specs.put("AUTO_ENUM_LIST", filterSpec);

		return(true);
	}

	/**
	 * Parses ";"-separated specs; the first bad spec stops parsing with a message. A TEXT
	 * control's first spec must be HASTEXT, and at least one spec is required.
	 */
	protected String parseFilterList(String def, Applet app, MediaTracker mt){
		if(def == null) return "no filters";
		FastStringTokenizer ft = new FastStringTokenizer(def, ";");
		boolean foundOne = false;
		boolean first = true;
		String title = null;

		while(ft.hasMoreTokens()){
			String spec = ft.nextToken();
			try{
				if(!parseFilterSpec(spec, app, mt))
					return "can't parse: " + spec;
			}catch (Exception e){
				e.printStackTrace();
				return("Can't parse filter spec: " + spec);
			}
			if(first && (controlType == FILTER_TEXT)){
				String optionId = (String)options.elementAt(0);
				FilterSpec fs = (FilterSpec)specs.get(optionId);
				if(fs.operation != BasicFilter.HASTEXT)	// a TEXT filter needs HASTEXT
					return "bad definition for TEXT filter";
			}
			foundOne = true;
			first = false;
		}
		if(!foundOne) return "no filters parsable in: " + def;
		return null;
	}

	protected boolean parseFilterSpec(String spec, Applet app, MediaTracker mt) throws Exception {
		// Fields are: option, operation, negated, attribute, an image name for indicators, then
		// zero or more values.
		String[] strings = parseTokens(spec, ",");
		if(strings.length < 4) return false;
		int def=0;

		FilterSpec filterSpec = new FilterSpec();
		String option = strings[def++].trim();
		String operation = strings[def++].trim();
		filterSpec.negated = strings[def++].trim().equalsIgnoreCase("T");
		String attribute = strings[def++].trim();
		String displayText = null;
		int filterType = -1;
		SimpleDateFormat dateFormat = null; // only if filter type is date
		// NULLFILTER and NOTUSED skip the type lookup, leaving filterType -1, so their values take
		// the numeric path.
		if(!attribute.equalsIgnoreCase("NULLFILTER") && !attribute.equalsIgnoreCase("NOTUSED")){
			DataTypeInterface dti = null;
			if(dataInterface != null) {
				dti = dataInterface.getDataType(attribute);
			}
			if(dti != null) {
				filterType = dti.getType();
			}
			else {
				filterType = ((SupportApplet)app).getDataType(null, attribute);
			}
			if(filterType == TreeMapData.DATE) {	// date
				// Date attributes need the applet parameter filter.dateformat.<attribute>; values
				// are then parsed with that pattern and stored as Julian dates.
				String formatPrm = app.getParameter("filter.dateformat." + attribute);
				if(formatPrm == null || formatPrm.trim().length() <= 0)
					throw new Exception("Filter spec for \""+option+"\": No date format provided, can't parse spec values");
				try {
					dateFormat = new SimpleDateFormat(formatPrm);
				} catch (Exception ex) {
					throw new Exception("Error in filter definition for "+option+": Invalid date format string \"" + formatPrm + "\" for attribute \"" + attribute + "\"");
				}
			}
		}

		int stringsLen = strings.length;
		if(app != null && indicator){
			try{
				// stringsLen becomes the number of value fields after the leading 5 (with image)
				// or 4 (without).
				stringsLen -= 5;
				if(strings.length < 5) return(false);
				String imageName = strings[def++].trim();
				// The path is added before loading, so imagePaths keeps a path even when the image
				// fails to load.
				imagePaths.addElement(imageName);
				loadImage(app, mt, imageName, 2, images);
			}catch (Exception e){
				images.addElement(null);
			}
		}
		else
			stringsLen -= 4;

		if(operation.equalsIgnoreCase("LT"))
			filterSpec.operation = BasicFilter.LT;
		else if(operation.equalsIgnoreCase("LTE"))
			filterSpec.operation = BasicFilter.LTE;
		else if(operation.equalsIgnoreCase("GT")){
			// GT is stored as negated LTE and GTE as negated LT, and NEQ as negated EQ. Toggling
			// negated means "GT,T" becomes plain LTE.
			filterSpec.operation = BasicFilter.LTE;
			filterSpec.negated = !filterSpec.negated;
		}else if(operation.equalsIgnoreCase("GTE")){
			filterSpec.operation = BasicFilter.LT;
			filterSpec.negated = !filterSpec.negated;
		}else if(operation.equalsIgnoreCase("EQ"))
			filterSpec.operation = BasicFilter.EQ;    
		else if(operation.equalsIgnoreCase("NEQ")){
			filterSpec.operation = BasicFilter.EQ;
			filterSpec.negated = !filterSpec.negated;
		}else if(operation.equals("()"))
			filterSpec.operation = BasicFilter.RANGE_GT_LT;
		else if(operation.equals("(]"))
			filterSpec.operation = BasicFilter.RANGE_GT_LTE;
		else if(operation.equals("[)"))
			filterSpec.operation = BasicFilter.RANGE_GTE_LT;
		else if(operation.equals("[]"))
			filterSpec.operation = BasicFilter.RANGE_GTE_LTE;
		else if(operation.equalsIgnoreCase("SET"))
			filterSpec.operation = BasicFilter.SETMEMBER;
		else if(operation.equalsIgnoreCase("BOOL"))
			filterSpec.operation = BasicFilter.BOOL;
		else if(operation.equalsIgnoreCase("BITTEST"))
			filterSpec.operation = BasicFilter.BITTEST;
		else if(operation.equalsIgnoreCase("HASTEXT"))
			filterSpec.operation = BasicFilter.HASTEXT;
		else if(operation.equalsIgnoreCase("NO_VALUE"))
			filterSpec.operation = BasicFilter.NO_VALUE;
		else return(false);

		// HASTEXT, EQ/NEQ and SET keep their values as text
		if(filterSpec.operation == BasicFilter.HASTEXT || filterSpec.operation == BasicFilter.EQ
			|| filterSpec.operation == BasicFilter.SETMEMBER){

			// HASTEXT needs at least one value field, which getFilter passes as its names.
			if(stringsLen <= 0 && filterSpec.operation == BasicFilter.HASTEXT)
				return(false);

			int save = def;
			filterSpec.textValues = new String[stringsLen];
			for(int i = 0; def < strings.length; i++) {
				filterSpec.textValues[i] = strings[def++].trim();
			}

			// store default as text value
			if(!defaultValue.equalsIgnoreCase("NODATA"))
				textValue = defaultValue;

			// Restores def so the numeric pass below reads the same fields again; EQ and SET
			// therefore keep both text and numeric forms.
			def = save;
		}

		// all but HASTEXT and NO_VALUE keep numeric values
		if(filterSpec.operation != BasicFilter.HASTEXT && filterSpec.operation != BasicFilter.NO_VALUE) {
			if(stringsLen <= 0){
				// With no value fields, values stays null; EQ then compares textValues and BOOL
				// needs none.
				filterSpec.values = null;
			}
			else{
				filterSpec.values = new Double[stringsLen];
				for(int i=0; def<strings.length; i++){
					String svalue = strings[def++].trim();
					if(filterType == TreeMapData.DATE) {	// date
						if(dateFormat != null) {
							Date parsedDate;
							try {
								parsedDate = dateFormat.parse(svalue);
								filterSpec.values[i] = new Double(Statics.toJulianDate(parsedDate));
							} catch (ParseException ex) {
								throw new Exception("Filter spec for \""+option+"\": Can't parse \"" + svalue + "\" as a date");
							}
						}
						else
							throw new Exception("Filter spec for \""+option+"\": No date format provided, can't parse spec values");
					}
					else if(filterType != TreeMapData.TEXT) {
						try {
							// A non-numeric value is stored as null for EQ and SET, so getFilter
							// falls back to its text; for other operations the spec is rejected.
							filterSpec.values[i] = Double.valueOf(svalue); // Create Double object from string
						} catch(Exception e) {
							if(filterSpec.operation == BasicFilter.EQ || filterSpec.operation == BasicFilter.SETMEMBER)
								filterSpec.values[i] = null;
							else
								return false;
						}
					} else {
						filterSpec.values[i] = null;
					}
				}
			}
		}

		// NULLFILTER gives an option that posts no filter, since getFilter returns null for a null
		// attribute.
		if(attribute.equalsIgnoreCase("NULLFILTER"))
			filterSpec.attribute = null;
		else
			filterSpec.attribute = attribute;

		if(specs == null) specs = new FastHashtable(11);
		// Options keep spec order, which getFilterObject relies on when it reads the first option
		// of STATIC and TEXT controls.
		options.addElement(option);
		specs.put(option, filterSpec);
		return true;
	}
}
