/*
 * Saves and restores the settings of a group of cooperating applets through a state combo box
 * hosted in a SupportApplet. The constructor reads save_state.* parameters and a seven-field
 * config, fills the combo from the configured state list and may start an InitialStateThread.
 * Applying a state gets XML from a save_state.state.<id> parameter, the cache or a load request to
 * the state servlet; startElement and endElement collect it into pendingStateElements, and
 * applyState pushes each entry to its applet with the FieldApplet last. Saving reads each
 * registered applet's state, posts it as XML and keeps the combo and stateElements aligned index
 * for index. Update messages start or restart an AutoSaveThread when auto-save is on.
 */
package fenrevel;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

public class SAE_SaveStateEx extends SupportAppletElement implements DocHandler
{
    /**
     * subscribesTo accepts only this single message code, so this control reacts only to
     * HCUpdateMessage traffic.
     */
    int subscriptions = HCUpdateMessage.CODE;

    // Auto state ID used in the default config
    String autoStateId = "__AUTO_STATE__";
    /**
     * parseStateElements replaces this with the label of the config entry whose id equals
     * autoStateId.
     */
    String initialStateLabel = "Initial State";
    /**
     * Replaced by that same entry's description, but only when the entry has a fourth field.
     */
    String autoStateDescription = "This state was saved automatically as the last known state.";

    // State menu item to indicate that no state has been applied
    static final String NO_STATE = "NONE";

    // Debugging stuff
    boolean debug = Statics.INSTRUMENT;
    // for development
    boolean dumpState = false;

    // Parse modes
    static final int MODE_NONE = 0;
    /**
     * startElement sets MODE_APPLET on <applet>, MODE_SAE inside <SAE> and MODE_FIELD_APPLET
     * inside <FieldApplet>. The <set> and <tracked> handlers only act in the matching mode.
     */
    static final int MODE_SAE = 1;
    static final int MODE_FIELD_APPLET = 2;
    static final int MODE_BLANK = 3;
    static final int MODE_APPLET = 4;

    // Current parse mode 
    int parseMode = MODE_NONE;

    SupportApplet applet = null;

    /**
     * getApplets rebuilds this table on each call, keyed and valued by applet name.
     */
    FastHashtable groupApplets = new FastHashtable(23);
    /**
     * Maps a state id to its XML. Loads fill it when cacheEnabled is set, saves fill it before
     * posting, and a failed save removes its entry.
     */
    FastHashtable stateCache = new FastHashtable(13);
    /**
     * Not read by the code shown here. The applyState and selectState parameters named stateName
     * hide it.
     */
    String stateName = null;

    String servletUrl = null;
    String detailsUrl = null;
    String honeycombId = null;
    String userId = null;
    /**
     * Set to the id of the state chosen at startup. The manage dialog is opened disabled when its
     * selected entry has this id.
     */
    String currentStateName = null;
    boolean autoSaveEnabled = false;
    /**
     * True only while the no-argument applyState runs the selected combo entry.
     */
    boolean applying = false;
    /**
     * While true, update messages do not trigger auto-save, and the FieldApplet is sent
     * "initial_state" instead of "start_state" before a state is applied.
     */
    boolean applyingInitialState = false;
    boolean cacheEnabled = true;
    boolean popupNoticeEnabled = false;
    int autoSaveDelayMs = 1000;
    AutoSaveThread autoSaveThread = null;
    InitialStateThread initialStateThread = null;
    /**
     * Filled while parsing state XML. Each element is an Object[2] of {appletId, settings}; a
     * <blank> gives {null, null}. applyState clears it when it finishes.
     */
    FastVector pendingStateElements = null;
    /**
     * The <applet> element being parsed. It is null outside one, which makes <SAE> and
     * <FieldApplet> tags be ignored there.
     */
    Object[] currentAppletElement = null;
    /**
     * Per-applet parse buffer. It holds SAE hashtables, or for the FieldApplet a single FastVector
     * of displayroot, last_selected and the tracked cell ids.
     */
    FastVector appletFields = null;
    FastHashtable stateSettings = null;
    /**
     * Both fields come from the last <status> element parsed. When the result is "OK" the message
     * is the returned id; otherwise it is the error text. Neither is reset between requests.
     */
    String serverResult;
    String serverMessage;
    /**
     * JSON from a <js_state> element. It is reset at each <HC_state>, so a value seen before that
     * element is dropped.
     */
    String jsState;
    /**
     * Names split from the registered_applets parameter on ';', e.g. "a;b" gives [a, b]. It stays
     * an empty immutable list when the parameter is absent.
     */
    List registeredApplets = Collections.EMPTY_LIST;

    // Config info
    Color stateColor;
    String comboLabel;
    Rectangle comboBounds = null;
    Choice stateChoice = null;
    Button applyButton = null;
    Button detailsButton = null;
    Button manageButton = null;
    
    String encoding = null;
    
    String contentType = null;

    // stateid, details URL, label, description, shared
    FastVector stateElements = new FastVector(15, 10);

    /**
     * When applet or config is null the constructor returns at once, leaving every control null
     * and the fields at their defaults.
     */
    public SAE_SaveStateEx(SupportApplet applet, MediaTracker tracker, String config, int[] gridCoords) {
        if (applet == null || config == null) 
	    return;

	this.saeId = getSAEid();
              
        // Keep a reference to our parent applet
        this.applet = applet;
	// The parameter value is split on ';' with no trimming, so spaces around names stay part of
	// the names.
	if (applet.getParameter("registered_applets") != null)
	    registeredApplets = 
		Arrays.asList(applet.getParameter("registered_applets").split(";"));
	dumpState = ("true".equalsIgnoreCase(applet.getParameter("save_state.dump_state")));
	String cty = applet.getParameter("save_state.content_type");
	if(cty != null)
		contentType = cty;

        servletUrl = applet.getParameter("save_state.servletURL");
	honeycombId = applet.getParameter("save_state.HoneycombID");
	userId = applet.getParameter("HC.UserID");
	// enables caching of state data after loading
	String enableCache = applet.getParameter("save_state.cache.enable");
	// Any value other than "true" or "false", ignoring case, keeps caching on.
	if(enableCache == null) 
		cacheEnabled = true;
	else if(enableCache.equalsIgnoreCase("false"))
		cacheEnabled = false;
	else if(enableCache.equalsIgnoreCase("true"))
		cacheEnabled = true;

	String popupNotice = applet.getParameter("save_state.popup_notice.enable");
	if ( popupNotice != null ) {
	    if ( popupNotice.equalsIgnoreCase("false") )
		popupNoticeEnabled = false;
	    else if(popupNotice.equalsIgnoreCase("true"))
		popupNoticeEnabled = true;
	}

	String delay = applet.getParameter("save_state.auto_save_state.delay_ms");
	// A non-numeric value makes Integer.valueOf throw a NumberFormatException, which escapes the
	// constructor.
	if ( delay != null )
	    autoSaveDelayMs = Integer.valueOf(delay);

	// Only the exact word "true", in any case, turns auto-save on; a missing or other value leaves
	// it off.
	autoSaveEnabled = ("true".equalsIgnoreCase(applet.getParameter("save_state.auto_save_state")));

	String autoId = applet.getParameter("save_state.auto_save_state.ID");
	if ( autoId != null )
	    autoStateId = autoId;
	
	// Content encoding type
	String enc = applet.getParameter("save_state.encoding");
	if(enc != null)
		encoding = enc;

        // Try to parse the config
        if (!parseConfig(applet, config, gridCoords)) {
            // Returning here leaves stateChoice unset, so no initial state is chosen or applied.
            System.err.println("ERROR: SupportApplet: can't parse '" + config + "'");
            return;
        }

        // Add a new state choice control
	FastVector listChoices = getNames();

        // One item per stateElements entry, in the same order. Combo index i therefore always
        // names stateElements entry i, and the delete, update and apply paths rely on that.
        stateChoice = 
	    addComboControl(applet, 
			    listChoices,
			    comboLabel, 
			    comboBounds, true);

	// set selected state from combo to current state
	int selectedIndex = stateChoice.getSelectedIndex();
	// getSelectedIndex returns -1 when the state list produced no items.
	if (selectedIndex != -1) {
	    String[] selectedElem = 
		(String[])stateElements.elementAt(selectedIndex);
	    currentStateName = selectedElem[0];
	}
		
	// the 'save_state.initialState' parameter names a state to apply automatically
	if(applet.getParameter("save_state.initialState") != null){
		// An explicit initialState parameter overrides whatever the combo showed.
		currentStateName = applet.getParameter("save_state.initialState");
    }
	// A combo that starts on NONE leaves the choice to the page URL's initialState= argument.
	if (NO_STATE.equals(currentStateName) && applet.getDocumentBase().getFile().indexOf("initialState=") > 0)
		currentStateName = null;
    // Stays null unless a usable state name is found below, so no thread is started otherwise.
    initialStateThread = null;
	if(currentStateName != null ) {
		currentStateName = currentStateName.trim();
		selectState(currentStateName);
		// The combo is still moved to the named state, but no thread is started for an empty name
		// or "NONE".
		if (currentStateName.length() > 0 && !currentStateName.equals("NONE"))
			initialStateThread = new InitialStateThread(currentStateName, this);
	} else {
		// The following code parses the URL and checks for an "initialState=stateName" argument
		String docBase = applet.getDocumentBase().getFile();
		// Example: for "/p.html?x=1&initialState=s7&y=2", fileArgs is "x=1&initialState=s7&y=2".
		// Skipping the 13 characters of "initialState=" leaves "s7&y=2", and cutting at '&' gives
		// "s7". Because the test is > 0, a '?' at position 0 is ignored.
		if (docBase.indexOf('?') > 0) {
			String fileArgs = docBase.substring(docBase.indexOf('?') + 1);
			int loc = fileArgs.indexOf("initialState=");
			if (loc != -1) {
				currentStateName = fileArgs.substring(loc + 13);
				loc = currentStateName.indexOf('&');
				if (loc > 0)
					currentStateName = currentStateName.substring(0, loc);
				// Unlike the parameter path, this one does not trim the name or move the combo;
				// selectState runs later inside applyState.
				initialStateThread = new InitialStateThread(currentStateName, this);
			}
		}
	}	

    if (initialStateThread != null) {
        // As a daemon thread it does not keep the JVM alive on its own.
        initialStateThread.setDaemon(true);
        initialStateThread.start();
    }
    }

    /**
     * Makes one control when the save_state parameter is present, otherwise an empty array.
     * sAEdata must be an int[] of grid coordinates.
     */
    public static SupportAppletElement[] generateControls(SupportApplet applet,
                                                          Object sAEdata, 
                                                          MediaTracker tracker) {                                                          
	String config = applet.getParameter("save_state");

        SupportAppletElement[] sAEList = new SupportAppletElement[0];
        if (config != null) {
            sAEList = new SupportAppletElement[1];
            sAEList[0] = new SAE_SaveStateEx(applet, tracker, config, (int[])sAEdata);
        }

        return sAEList;

    }

    public boolean subscribesTo(int poMessageType) {
        return (poMessageType == subscriptions);
    }

    public int getSubscriptions() {
        return subscriptions;
    }

    /**
     * The apply-state flag is read only for logging. Any message can start or restart auto-save,
     * and the method returns true whatever happens.
     */
    public boolean receivePOmessage(HoneycombAppletMessage m) throws Exception {    	
	
        int method = 0;
        if (m instanceof HCUpdateMessage) {
            method = ((HCUpdateMessage)m).getApplyStateFlag();
	    if (Statics.INSTRUMENT_LEVEL2)
		System.out.println("getApplyStateFlag returned " + method);
        }
	if (Statics.INSTRUMENT_LEVEL2)
	    System.out.println("applying = " + applying + " applyingInitialState = " + applyingInitialState);
        if((autoSaveEnabled) && !applyingInitialState) { 
        // A thread that is not yet done is restarted instead of creating a second one.
        if((autoSaveThread != null) && (autoSaveThread.done == false))
        	    autoSaveThread.restart();
        	else{
        		if(debug) System.out.println("starting new AutoSaveStateThreadEx");
        		autoSaveThread = new AutoSaveThread(this);
        		autoSaveThread.setDaemon(true);
                autoSaveThread.start();
            }

        }
        return true;
    }
    
    public void destroy() {
    	// Only clears the running flags of the two threads; it neither interrupts nor joins them.
    	if (autoSaveThread != null) 
    		autoSaveThread.running = false;
    	if (initialStateThread != null)   		
    		initialStateThread.running = false;
    }
    
    /**
     * Each control may be null when its config token was empty or its creation failed, hence the
     * separate checks.
     */
    public void setEnable(boolean enabled) {
        if (stateChoice != null) stateChoice.setEnabled(enabled);
        if (applyButton != null) applyButton.setEnabled(enabled);
        if (detailsButton != null) detailsButton.setEnabled(enabled);
        if (manageButton != null) manageButton.setEnabled(enabled);
    }

    public boolean usesControl(Object c) {
        return (c != null && (
			      (c == stateChoice) || 
			      (c == applyButton) || 
			      (c == detailsButton) || 
			      (c == manageButton)));
    }

    /**
     * Builds each combo text from field 2 of the entry and appends field 1 in parentheses when
     * that field is non-empty. For example, label "Q3" with field 1 "x" shows as "Q3 (x)". Entries
     * added by updateStateEntry have an empty field 1, so they show the label alone.
     */
    public FastVector getNames() {
	FastVector names = new FastVector(stateElements.size(), 10);
        // Populate the combo box
        for (int i = 0; i < stateElements.size(); i++) {
	    String name = ((String[])stateElements.elementAt(i))[2];
	    String dateAdded = ((String[])stateElements.elementAt(i))[1];
	    if (!dateAdded.equals(""))
		name += " (" + dateAdded + ")";
	    names.addElement(name);
        }
	return names;
    }


    public Component getPrimaryControl() {
        return stateChoice;
    }


    public void action(SupportApplet applet, Object target, Object arg) {

        // Generic communication
        if (target == stateChoice) { 
            // With no apply button, picking from the combo applies the state at once; otherwise
            // the button does it.
            if (applyButton == null)
			applyState();
	    return;
        }

	if (target == applyButton) {
	    applyState();
	    return;
	}

	if (target == detailsButton) {
	    AppletContext ac = applet.getAppletContext();
	    URL url = null;
	    try { 
		// A relative detailsUrl is resolved against the page's document base and opened in the
		// window named HC_STATE_DETAILS.
		url = new URL(applet.getDocumentBase(), detailsUrl); 
	    } catch (MalformedURLException e) { 
		System.err.println("ERROR: save_state.detailsURL is malformed: " + detailsUrl); 
	    }
	    if (url != null) ac.showDocument( url, "HC_STATE_DETAILS" );
	    return;
	}

	if (target == manageButton) {
	    // Remains null when nothing is selected or "NONE" is selected, and the dialog is then
	    // given no state to overwrite or delete.
	    String[] selectedState = null;
	    boolean isShared = false;
	    int selIndex = stateChoice.getSelectedIndex();
	    // with None selected there is no state to overwrite or delete
	    if (selIndex != -1 && !NO_STATE.equals(((String[])stateElements.elementAt(selIndex))[0])) {
		selectedState = (String[])stateElements.elementAt(selIndex);
		// An entry with fewer than five config fields has a null shared slot, and
		// equalsIgnoreCase(null) then yields false.
		isShared = "t".equalsIgnoreCase(selectedState[4]);
	    }
	    Dialog d = null;

	    String helpURL = null;
	    String url = this.applet.getParameter("save_state.dialog");
	    helpURL = this.applet.getParameter("save_state.helpURL");
	    String title = this.applet.getParameter("save_state.title");
	    if (title == null) title = "Manage State";
	    try {
		boolean isDisabled = false;
		if (selectedState != null && 
		    (selectedState[0].equals(currentStateName))) 
		    isDisabled = true;  // the selected state is the current state
		
		// The modal dialog gets this element so it can call back into saveState or deleteState.
		// All controls are disabled first, and the paths shown here re-enable them only after a
		// failed save or delete without a popup.
		d = new StateManagerDialog(new Frame(), title, true, 
					   selectedState,
					   isShared, isDisabled,
					   selIndex,
					   this.applet, url, helpURL, this);
		this.setEnable(false);

		// Places the dialog's top at the button's screen position minus half the dialog height,
		// clamped to non-negative coordinates.
		Point p = manageButton.getLocationOnScreen();
		int h = (d.getSize()).height;
		h = h / 2;
		p.y -= h;
		// some loose checking
		if (p.x < 0) p.x = 0;  if (p.y < 0) p.y = 0;
		d.setLocation(p.x, p.y);
		d.show();
	    } catch (Exception e) {
		System.err.println("ERROR: opening state dialog: " + e);
		e.printStackTrace();
	    }
	    return;
	}

    }


//
// Non-communication public members
//

// Private members

    private boolean parseConfig(SupportApplet applet, String config, int[] gridCoord) {
        // Config fields, split on '|': label, combo bounds, apply button, details button, manage
        // button, combo label, state list. Any other count fails the parse.
        if (config == null) return false;

        String[] tokens = parseTokens(config, "|");
        if (tokens.length != 7) {
            return false;
        }

        // 0: Label
        if (tokens[0].length() > 0) {
            parseLabel(tokens[0]);
	}
	
	// 1: Control bounds 
	Rectangle[] rArray = parseRectangles(tokens[1]);
        // Without at least one rectangle there is nowhere to place the combo, so the parse fails.
        if (rArray.length == 0) return false;
        comboBounds = rArray[0];
	
	// 2: apply state button
	if (tokens[2].trim().length() > 0) {
	    applyButton = createButton(tokens[2], applet);
	}
	
	
	// 3: state deatail button
	if (tokens[3].trim().length() > 0) {
	    // A details button is made only when the details URL parameter exists; otherwise the whole
	    // parse fails.
	    detailsUrl = applet.getParameter("save_state.detailsURL");
	    if (detailsUrl == null) {
		System.err.println("ERROR: missing save_state.detailsURL parameter");
		return false;
	    }
	    detailsButton = createButton(tokens[3], applet);
	}

	// 4: manage button
	if (tokens[4].trim().length() > 0) {
	    // A manage button likewise needs save_state.dialog, which action later passes to
	    // StateManagerDialog.
	    if (applet.getParameter("save_state.dialog") == null) {
		System.err.println("ERROR: missing save_state.dialog parameter");
		return false;
	    }
	    manageButton = createButton(tokens[4], applet);
	}

	// 5: combo label
        comboLabel = tokens[5];
	
	// 6: state elements
	if (!parseStateElements(tokens[6], applet)) {
	    return false;
	}

        return true;
    }

    /**
     * The spec is "text^bounds". Any exception, such as a missing '^' that makes
     * buttonAndBounds[1] out of range, is logged and gives a null button, so the parse continues
     * without it.
     */
    private Button createButton(String spec, Applet applet) {
	Button button = null;
	try {
	    String[] buttonAndBounds = parseTokens(spec, "^");
	    Rectangle[] bounds = parseRectangles(buttonAndBounds[1]);
	    button = addButtonControl(applet, buttonAndBounds[0], bounds[0]);
	    
	} catch (Exception e1) {
	    System.err.println("ERROR: can't make button in saveState SAE: '" +
			       spec + "', " + e1);
	    if (button != null) applet.remove(button);
	    button = null;
	}
	return button;
    }


    /**
     * Malformed entries are logged and skipped, so this always returns true and the config still
     * loads with the remaining states.
     */
    private boolean parseStateElements(String stateList, Applet applet) {
	FastStringTokenizer st = new FastStringTokenizer(stateList, ";");
	while (st.hasMoreTokens()) {
	    String tok = st.nextToken();
	    try {
		String[] data = parseTokens(tok, ",");
		// Each entry is "id,detailsURL,label[,description[,shared]]". Missing description or shared
		// slots stay null.
		if (data.length < 3) throw new Exception("too few tokens");
		String[] dataClean = new String[5];
		dataClean[0] = data[0].trim(); // stateid
		dataClean[1] = data[1].trim(); // details URL
		// An all-blank label is kept untrimmed, so its spaces still appear in the combo.
		dataClean[2] = data[2]; // label
		if (dataClean[2].trim().length() > 0) 
		    dataClean[2] = dataClean[2].trim();
		if (data.length > 3) dataClean[3] = data[3].trim(); // description
		// Matched on the raw id: an entry for autoStateId supplies the initial-state label and
		// description instead of the defaults.
		if (dataClean[0].equals(autoStateId)) {
		    initialStateLabel = dataClean[2];
		    if (dataClean[3] != null)
			autoStateDescription = dataClean[3];
		}
		if (data.length > 4) dataClean[4] = data[4].trim(); // shared
		stateElements.addElement(dataClean);
		    
		
	    } catch (Exception e) {
		System.err.println("ERROR: in SAE_SaveStateEx: state element: '" + tok + "' " + e);
	    }
	}
	return true;
    }

    //Fill a hashtable with the registered applets in this group that have an applet ID
    //These applets will be used for getting and applying state data
    public void getApplets() throws Exception{
	// A name whose group lookup returns null is retried every 100 ms. On the eleventh null the
	// counter resets with a warning, and the next pass moves on to the next name, about 1.1 s per
	// unresolved applet.
	groupApplets.clear();
	// Without a registered_applets parameter the list is empty and no applet is looked up.
	Enumeration appletNameEnum = Collections.enumeration(registeredApplets);
	String appletName=null;
	int loop=0; //retry counter; after 10 tries the applet is skipped with a warning
	while (appletNameEnum.hasMoreElements()){
	    // A new name is taken only when the retry counter is zero, so a retry re-queries the same
	    // name.
	    if (loop==0) appletName = appletNameEnum.nextElement().toString();
	    String appletGroup=applet.js_getAppletGroup(appletName);
	    
	    if (appletGroup==null) {
		loop++;
		if (loop > 10) {
		    loop=0;
		    System.err.println("WARNING: no applet group for applet " + appletName);
		}
		try {
		   Thread.currentThread().sleep(100); 
		}catch (InterruptedException e) {
                    // Ignore?
		}
		continue;
	    }
	    // Only applets in the host applet's own group that also report an applet ID are recorded.
	    if (appletGroup.equals(applet.getGroup())){
		if (applet.js_getAppletID(appletName)!= null) {
		    groupApplets.put(appletName, appletName); 
		 } else {
		     System.err.println("WARNING: no applet ID for applet " + appletName);
		 }
	    }
	    loop=0;
	} 
    	
    }

    public void applyState() {
	int selIndex = stateChoice.getSelectedIndex();
	if (selIndex != -1) {
	    String[] selectedElem = 
		(String[])stateElements.elementAt(selIndex);
	    applying = true;
	    applyState(selectedElem[0]);
	    applying = false;
	}
    }

    /**
     * Reverses the three percent codes escapeXml writes, e.g. "%3Cload%3E" becomes "<load>".
     * Newlines that escapeXml turned into spaces are not restored.
     */
    private String unescapeXml(String s) {
	s = Statics.findReplace(s, "%3C", "<");
	s = Statics.findReplace(s, "%3E", ">");
	s = Statics.findReplace(s, "%22", "\"");
	return s;
    }

    private String escapeXml(String s) {
	s = Statics.findReplace(s, "<", "%3C");
	s = Statics.findReplace(s, ">", "%3E");
	s = Statics.findReplace(s, "\"", "%22");
	s = Statics.findReplace(s, "\n", " ");
	return s;
    }

    // REVISIT: don't set if original state not in this list
    private void selectState(String stateName) {
	// Does nothing when nothing is selected or the current selection already has this id. If
	// several entries share the id, the last match ends up selected; if none match, the selection
	// is left as it was.
	int selIndex = stateChoice.getSelectedIndex();
	if (selIndex != -1) {
	    String[] selectedElem = 
		(String[])stateElements.elementAt(selIndex);
	    if (!selectedElem[0].equals(stateName)) {
		for (int i = 0; i < stateElements.size(); i++) {
		    if (((String[])stateElements.elementAt(i))[0].equals(stateName)) {
			stateChoice.select(i);
		    }
		}
	    }
	}
    }
	
    /**
     * Order matters: the state XML is parsed into pendingStateElements, then the FieldApplet is
     * primed, every other applet is set, and the FieldApplet is set last. Collected errors are
     * then reported.
     */
    public void applyState(String stateName) {
	// first set correct combo selection
	// REVISIT: don't set if original state not in this list
	selectState(stateName);
	
	// "NONE" only moves the combo; nothing is loaded or sent to any applet.
	if (stateName.equals(NO_STATE)) return; 
	
	// Get applet group names from javascript
	try{
	// Failures while looking up applets are ignored, so the state is applied even if the lookup
	// threw.
	getApplets();
	} catch (Exception e) {}
	
	// Check for a state embedded in the config
	String embeddedState = applet.getParameter("save_state.state." + stateName);
	// A state embedded as a page parameter takes precedence over both the cache and the servlet.
	if (embeddedState != null) {
		try {
			// Parse the state data
			embeddedState = unescapeXml(embeddedState);
			StringReader sr = new StringReader(embeddedState);
			QDParser.parse(this, sr);
		} catch (Exception e) {
			System.err.println("ERROR: loading state - " + e);
			e.printStackTrace();
			if ( popupNoticeEnabled ) showNotice("Unable to parse state from " +
				       "save_state.state." + stateName + " parameter.\n" + e);
			return;
		}
	}
	else {
		// No embedded state, so try to load state by id from the state servlet
		if (servletUrl == null){
			System.err.println("ERROR: missing stateServlet.URL");
			return;
		}
	
	    // For id "s1" the request body is: <load>, a newline, <HC_state id="s1"/>, a newline,
	    // </load>.
	    String stateData = "<load>\n" + 
			"<HC_state id=\"" + URL_IO.xmlEncode(stateName) + "\"/>\n" + 
			"</load>";
	    PrintWriter out = null;		BufferedReader in = null;
	    try {
			// A cached entry skips the network round trip entirely.
			String stateXml = (String)stateCache.get(stateName);
	
			if(stateXml == null) {
					URL_IO urlIO = new URL_IO(servletUrl, applet);
					if(contentType != null) {
						urlIO.setContentType(contentType);
					}
					out = urlIO.getWriter(encoding);
					out.print(stateData);
					// The request is flushed and closed before the reply reader is opened.
					out.flush(); out.close();
					in = urlIO.getReader(encoding);
					StringBuffer buf = new StringBuffer();
					String response;
					// readLine strips line breaks, so the reply is joined into one line before
					// parsing.
					while ((response = in.readLine()) != null) {
						buf.append(response);
					}
					in.close();
					stateXml = buf.toString();
						// The reply is cached before it is parsed.
						if (cacheEnabled) 
							stateCache.put(stateName, stateXml); 
			}
	
			// Parse the state data
			QDParser.parse(this, new StringReader(stateXml));
	    } catch (Exception e) {
			if (out != null) out.close();
				try {
					if (in != null) in.close();
				} catch (Exception ex) { }

				// Resumes the FieldApplet so a failed load does not leave it suspended.
				resumeFieldApplet(); 
				System.err.println("ERROR: loading state - " + e);
				e.printStackTrace();
				if ( popupNoticeEnabled ) showNotice("Unable to load state from server.\n" + e);
				return;
	    }
	}
		
	// This happens when the parse saw no <HC_state>, or saw one with no <applet> or <blank>
	// children.
	if (pendingStateElements == null || pendingStateElements.size() == 0) {
		//unsuspend FieldApplet so it won't remain suspended if no applets are registered
		resumeFieldApplet(); 
		System.out.println("WARNING: no state data returned");
		pendingStateElements = null;
		if ( popupNoticeEnabled ) showNotice("No state data received.");
		return;      
	}
		
	
	String fieldAppletID = applet.getFieldAppletID();
	

	if (fieldAppletID != null){
		// The FieldApplet is told whether this is the startup state or a user-chosen one before
		// any other applet changes.
		if(applyingInitialState) {
			Object[]value = {"initial_state"};
			applet.js_setAppletState(fieldAppletID, value);
		}
		else {
			Object[]value = {"start_state"};
			applet.js_setAppletState(fieldAppletID, value);
		}
	}
	
	int FA_index = -1; //saves the index that the FA state will be saved under; -1 means not found
	FastVector errorMessages = new FastVector(10,10);
	
	
	
	// Apply the state of every applet except the FieldApplet
	for (int i = 0; i < pendingStateElements.size(); i++) {
	    Object[] nextAppletState = (Object[])pendingStateElements.elementAt(i);
	    
	    String[] results = null;
	    
	    // Null ids come from <blank> entries and from <applet> elements without an id attribute.
	    if (nextAppletState[0] == null) {
	    	continue;
	    }
	    // The FieldApplet's entry is only noted here so it can be applied after all the others.
	    if (nextAppletState[0].equals(fieldAppletID)){
	    	FA_index = i;
	    } else {
	    	String nextAppletID = (String)nextAppletState[0];
		Object[] nextAppletSettings = 
		    (Object[])nextAppletState[1];
		if (nextAppletID != null)
				results = applet.js_setAppletState(nextAppletID, nextAppletSettings);
		    
		for (int j = 0; j < nextAppletSettings.length; j++) {
			// Result j belongs to settings block j. Null means success, "Not Found" or a missing
			// results array gives "Couldn't find control for" plus that block's "param" value, and
			// any other text is kept as an error.
			if ((results != null) && !"Not Found".equals(results[j])) {
				if (results[j] != null){
					errorMessages.addElement(results[j]);
				}
			} else {
				errorMessages.addElement("Couldn't find control for " + ((FastHashtable)nextAppletSettings[j]).get("param"));  
			}
		    
		}
	    }
	}
	//apply the state of the FieldApplet last
	String fieldAppletID_ = applet.getFieldAppletID();
     if (FA_index != -1){
    	  if (fieldAppletID_ != null){
    		String[] FA_results = null;
    		System.out.println("732 field_id=" + fieldAppletID_ + " FA_index="+FA_index+" js_state="+jsState);
    		// Apply compound js_state if present
    		if(jsState != null && jsState.length() != 0) {
    			FA_results = applet.js_setJSState(fieldAppletID_, jsState);
    			if(FA_results == null) {
					errorMessages.addElement("Couldn't apply js_state");
    			}
    			else if(FA_results.length != 0) {
    				errorMessages.addElement(FA_results[0]);
    			}
    		}
    		 
    		 // Slot 1 of the FieldApplet entry is the Object[3] built in endElement: displayroot,
    		 // the tracked cell ids and last_selected.
    		 Object[] FA_st = (Object[])((Object[]) pendingStateElements.elementAt(FA_index))[1];
    		 FA_results = applet.js_setAppletState(fieldAppletID_, FA_st);
    		 if(FA_results == null) {
    				errorMessages.addElement("Couldn't apply state to FieldApplet");
    		 }
    		 else if (FA_results.length != 0){
    			 if (FA_results[0] != null)
    			 	errorMessages.addElement(FA_results[0]);
    			 if (FA_results[1] != null)
    				errorMessages.addElement(FA_results[1]);
    		 }
    		 
		} else errorMessages.addElement("FieldApplet " + applet.getFieldAppletID() );
    
     } else resumeFieldApplet(); // a state without the FieldApplet must not leave it waiting
     // Each message is listed on its own indented line, shown in a notice when popups are on and
     // printed to stderr otherwise.
     if (errorMessages.size()> 0){
    	StringBuffer errString = new StringBuffer();
    	errString.append("Errors applying state data:\n");
    	 for (int i=0; i < errorMessages.size(); i++){
    		 errString.append("    ");
    		 errString.append(errorMessages.elementAt(i));
    		 errString.append("\n");
    	 }
    	 if ( popupNoticeEnabled ) showNotice(errString.toString());
    	 else System.err.println(errString.toString());
	}

	// Cleared so the next load starts from an empty list.
	pendingStateElements = null;
    }
       
    /**
     * Sends the single command "continue" to the FieldApplet, if the host applet reports one.
     */
    private void resumeFieldApplet(){
    	// tell the FieldApplet to continue
    	String fieldAppletID = applet.getFieldAppletID();
    	Object[] cont = new Object[1]; 
    	cont[0] = "continue";
		if (fieldAppletID != null)	
			applet.js_setAppletState(fieldAppletID, cont);
    }
    
    /**
     * The modal notice disables all controls before it is shown; re-enabling is left to
     * NoticeDialog, which receives this element.
     */
    private void showNotice(String message) {
    	 try {
    		NoticeDialog d = new NoticeDialog(new Frame(), "Warning", true, 
    				message, this);
    		this.setEnable(false);
    		d.show();
   	    } catch (Exception e) {
   		   System.err.println("ERROR: opening notice dialog: " + e);
   	  }
    }

    public boolean deleteState(String stateid, int selIndex) {
	StringBuffer state = new StringBuffer();
		
	// The index is checked before any request is sent, because a successful reply removes this
	// slot from both stateElements and the combo.
	if (selIndex < 0 || selIndex >= stateElements.size()) {
	    return false;
	}
		
	state.append("<delete>\n");
	state.append("<HC_state id=\"" + URL_IO.xmlEncode(stateid) + "\"/>\n");
	state.append("</delete>\n");

	try {
		URL_IO urlIO = new URL_IO(servletUrl, applet);
		if(contentType != null) {
			urlIO.setContentType(contentType);
		}
		PrintWriter out = urlIO.getWriter(encoding);
	    out.print(state.toString());
	    out.flush(); out.close();
		    
		BufferedReader in = urlIO.getReader(encoding);
	    try { QDParser.parse(this, in); } finally { in.close(); }

		// serverResult comes from the <status> element of this reply.
		if ("FAIL".equals(serverResult)) {
		    throw new Exception("Server error: " + serverMessage);
		}
	    
	} catch (Exception e) {
	    System.err.println("ERROR: deleting state - " + e);
	    if ( popupNoticeEnabled ) showNotice("Unable to delete state.\n" + e);
	    else 
            setEnable(true);
	    return false;
	}
	
	// Removing the same index from both keeps combo positions and stateElements entries aligned.
	stateElements.removeElementAt(selIndex);
	stateChoice.remove(selIndex);
	
	return true;
    }

    /**
     * Builds a <save><HC_state ...> document with id (omitted for a new state), name, desc,
     * shared, set_initial and the optional mailto, HC_ID and User_ID. Each registered applet with
     * a non-null state gets an <applet> element. The XML is posted, and on success the combo is
     * updated.
     */
    public boolean saveState(String stateid, 
			     String label, 
			     String description, 
			     String shared, 
			     String mailto,
			     int selIndex, 
			     String set_initial_Flag) {

	try{
	getApplets();
	} catch (Exception e) {}
		
	StringBuffer state = new StringBuffer();
	
	Enumeration appletNameEnum = Collections.enumeration(registeredApplets);
	String appletName = null;
	
	state.append("<save>\n");
        state.append("<HC_state");
	if (stateid != null) {
	    state.append(" id=\"" + URL_IO.xmlEncode(stateid) + "\"");
	}
    state.append(" name=\"" + URL_IO.xmlEncode(label) + "\"");
	state.append(" desc=\"" + URL_IO.xmlEncode(description) + "\"");
	state.append(" shared=\"" + URL_IO.xmlEncode(shared) + "\"");
	state.append(" set_initial=\"" + URL_IO.xmlEncode(set_initial_Flag)+ "\"");
	if (mailto != null)
	    state.append(" mailto=\"" + URL_IO.xmlEncode(mailto) + "\"");

	if (honeycombId != null)
	    state.append(" HC_ID=\"" + URL_IO.xmlEncode(honeycombId) + "\"");

	if (userId != null)
	    state.append(" User_ID=\"" + URL_IO.xmlEncode(userId) + "\"");
	    state.append(">\n");
		
	while (appletNameEnum.hasMoreElements())
		try{
			appletName = (String)appletNameEnum.nextElement();
			Object[] appletState = null;
			appletState = applet.js_getAppletState(appletName);
			// Applets that report no state get no <applet> element at all.
			if (appletState==null) continue;
			state.append("  <applet id=\"" + URL_IO.xmlEncode(appletName) + "\">\n");
			
			// The FieldApplet's state is an array of slots rather than hashtables, so it uses its
			// own element layout.
			if (appletName.equals(applet.getFieldAppletID())) {
				appendFieldAppletXml(state, appletState);
			}
	
			else{
				for(int i = 0; i < appletState.length; i++) { 
					FastHashtable appletVals = (FastHashtable)appletState[i];
					if (appletVals != null) {    	
						appendAppletSettingsXml(state, appletVals);
					}
				}
			}
			state.append("  </applet>\n");
			
		} catch (Exception e){
	    // The failure is logged and the loop moves on to the next registered applet.
	    System.err.println("ERROR: problem getting state for applet " + appletName);
	}
	state.append("</HC_state>\n");
	state.append("</save>\n");
	
	if (dumpState) {
	    System.out.println("XML state:");
	    System.out.println(state.toString());
	}
	
	// The posted document can be reloaded from the cache because startElement reacts to
	// <HC_state>, <applet> and the rest regardless of the enclosing <save> element.
	if ( stateid != null && cacheEnabled ) { 
	    stateCache.put(stateid, state.toString());
   	}   


	try {
		URL_IO urlIO = new URL_IO(servletUrl, applet);
		if(contentType != null) {
			urlIO.setContentType(contentType);
		}
		PrintWriter out = urlIO.getWriter(encoding);
	    out.print(state.toString());
	    out.flush(); out.close();

		BufferedReader in = urlIO.getReader(encoding);
	    try { QDParser.parse(this, in); } finally { in.close(); }

		if ("FAIL".equals(serverResult)) {
		    throw new Exception("Server error: " + serverMessage);
		}

	    // On success the id is replaced by the one the server returned in its status, which also
	    // names a newly created state.
	    stateid = serverMessage;
	} catch (Exception e) {
	    // the server holds no such state, so a later load must not take it from the cache
	    if (stateid != null) stateCache.remove(stateid);
	    System.err.println("ERROR: saving state - " + e);
		e.printStackTrace();
	    if (popupNoticeEnabled) showNotice("Unable to save state.\n" + e);
	    else
			setEnable(true);
	    return false;
	}
	
	// The auto-save state is never added to or updated in the combo.
	if (!stateid.equals(autoStateId)) {
            updateStateEntry(stateid, label, description, shared, selIndex);
	}
	
	return true;
    }

    /**
     * An index of -1 appends a new entry with an empty details field and selects it. Any other
     * index rewrites label, description and shared in place and swaps the combo item by removing
     * it and inserting it at the same position.
     */
    private void updateStateEntry(String stateid, String label, String description, String shared, int selIndex) {
        // Add/replace state element
        if (selIndex == -1) {
            // Add entry
            String[] data = new String[5];
            data[0] = stateid;
            data[1] = "";  // details URL
            data[2] = label;
            data[3] = description;
            data[4] = shared;
            stateElements.addElement(data);
            stateChoice.add(label);
            // REVISIT: set this on the AWT thread?
            stateChoice.select(stateChoice.getItemCount() - 1);
        } else {
            // Update existing entry
            if (selIndex >= stateElements.size()) return;
	    String[] data = (String[])stateElements.elementAt(selIndex);
            data[2] = label;
            data[3] = description;
            data[4] = shared;
            stateElements.setElementAt(data, selIndex);
            stateChoice.remove(selIndex);
            stateChoice.insert(label, selIndex);
            stateChoice.select(selIndex);
        }
    }

//
// State XML generators
//

    private void appendFieldAppletXml(StringBuffer buf, Object[] FA_st) {
		// Reads slot 0 (displayroot), slot 1 (tracked cell ids), slot 4 (last_selected) and slot 5
		// (js_state JSON). Example: {"r", ["c1"], _, _, "3", null} gives <FieldApplet
		// displayroot="r" last_selected="3" > with one <tracked cellID="c1"/>.
		buf.append("    <FieldApplet ");
		buf.append("displayroot=\"" + URL_IO.xmlEncode((String)FA_st[0]) + "\" ");
		if (FA_st[4] != null)
			buf.append("last_selected=\"" + URL_IO.xmlEncode((String)FA_st[4]) + "\" ");
			buf.append(">\n");     
	    
		if (FA_st[1] != null) {	
			String[] cell_states = (String[])FA_st[1];
			for (int j = 0; j < cell_states.length; j++)
				buf.append("      <tracked cellID=\"" + 
			   		URL_IO.xmlEncode(cell_states[j]) + "\"/>\n");
		}

		buf.append("    </FieldApplet>\n");
		
		if((FA_st[5] != null)) {
			// The js_state element is written after </FieldApplet> but inside the <applet>
			// element. On load, startElement accepts <js_state> anywhere.
			buf.append(" <js_state json=\"" + URL_IO.xmlEncode((String)FA_st[5]) + "\"/>\n");
		}
    }

    /**
     * A String value gives one <set key="value"/>, and a String[] gives one per element with null
     * written as "". Other value types are dropped. Example: key "c" with ["a", null] gives c="a"
     * and c="". startElement rebuilds repeated keys into an array on load.
     */
    private void appendAppletSettingsXml(StringBuffer buf, FastHashtable myAppletVals) {
	buf.append("    <SAE>\n");           	
	
	Enumeration appletKeys = myAppletVals.keys();
	while (appletKeys.hasMoreElements()) {
	    String token = (String)appletKeys.nextElement();
	    Object value = myAppletVals.get(token);
	    
	    if (value instanceof String) {
		buf.append("      <set " + URL_IO.xmlEncode(token) + "=\"" + 
			   URL_IO.xmlEncode((String)value) + "\"/>\n");
	    } else if (value instanceof String[]) {
		String[] arr = (String[])value;
		for (int j = 0; j < arr.length; j++) {
		    String nvpval = "";
		    if (arr[j] != null) nvpval = arr[j];
		    buf.append("      <set " + URL_IO.xmlEncode(token) + "=\"" + 
			       URL_IO.xmlEncode(nvpval) + "\"/>\n");
		}
	    }
	}
	
	buf.append("    </SAE>\n");
    }
    
//
// Hanlders for state XML data loaded from the server
//

    

    public void startElement(String name, FastHashtable atts) {
        // Each HC_state starts a new list, and no js_state until its own. applet and blank
        // elements only count once this list exists.
        if (name.equals("HC_state")) {
	    // A new list for each <HC_state>, so a document holding several states keeps only the last
	    // one's applets.
	    pendingStateElements = new FastVector(10, 10);
	    jsState = null;
	} else if (name.equals("blank")
		   && pendingStateElements != null) {
	    // A blank slot holds {null, null}, and applyState skips it.
	    pendingStateElements.addElement( new Object[2] );
	} else if (name.equals("applet") 
		   && pendingStateElements != null) {
	    parseMode = MODE_APPLET;
	    // The id comes from the element's attributes; settings are attached in endElement.
	    currentAppletElement = new Object[2];
	    currentAppletElement[0] = atts.get("id");
	    appletFields = new FastVector(10, 10);
	} else if (name.equals("SAE") && currentAppletElement != null) {
	    parseMode = MODE_SAE;
	    // One hashtable per <SAE> block. endElement later turns any repeated keys into String[]
	    // values.
	    stateSettings = new FastHashtable(7);
	} else if (name.equals("set") && parseMode == MODE_SAE) {
	    // <set key="value"/> tokens
	    Enumeration keys = atts.keys();
	    while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		// The first value for a key is stored as is, a second one turns it into a FastVector
		// holding both, and later ones are appended. Example: c="a", c="b", c="d" gives [a, b, d].
		Object curVal = stateSettings.get(key);
		if (curVal == null) {
		    stateSettings.put(key, atts.get(key));
		} else if (curVal instanceof FastVector) {
		    ((FastVector)curVal).addElement(atts.get(key));
		} else {
		    FastVector nvpVect = new FastVector(10, 10);
		    nvpVect.addElement(curVal);
		    nvpVect.addElement(atts.get(key));
		    stateSettings.put(key, nvpVect);
		}
	    }
	} else if (name.equals("FieldApplet") && currentAppletElement != null) {
	    parseMode = MODE_FIELD_APPLET;
	    startFieldApplet(atts);
	} else if (name.equals("tracked") && parseMode == MODE_FIELD_APPLET) {
	    // <tracked cellID="X"/>
	    FastVector nvpVect = (FastVector)appletFields.lastElement();
	    nvpVect.addElement(atts.get("cellID"));
	} else if (name.equals("status")) {
	    // The save and delete paths read these after parsing the server reply.
	    serverResult = (String)atts.get("result");
	    if ("OK".equals(serverResult))
		serverMessage = (String)atts.get("id");
	    else
		serverMessage = (String)atts.get("error");
	} else if (name.equals("js_state")) {
		jsState = (String)atts.get("json");
	}
    }

    /**
     * Starts the FieldApplet vector as [displayroot, last_selected], using "-1" when last_selected
     * is absent; <tracked> entries follow.
     */
    private void startFieldApplet(FastHashtable atts ) {
		FastVector fieldVal = new FastVector(10, 10);

		fieldVal.addElement(atts.get("displayroot"));

		Object last_selected = atts.get("last_selected");
		if (last_selected != null)
			fieldVal.addElement(String.valueOf(last_selected));
		else
			fieldVal.addElement(String.valueOf(-1));

		appletFields.addElement(fieldVal);
    }

    /**
     * In FieldApplet mode the vector [root, "3", "c1", "c2"] becomes {root, ["c1", "c2"], "3"}.
     * Otherwise each collected SAE hashtable becomes one element of the settings array, and
     * applyState pairs it with the results from js_setAppletState.
     */
    public void endElement(String name) {
	if (name.equals("applet")) {
	    Object[] fieldVals = null;
	    if (parseMode == MODE_FIELD_APPLET) {
		fieldVals = new Object[3];
		FastVector nvpVect = (FastVector)appletFields.elementAt(0);
		fieldVals[0] = (String)nvpVect.elementAt(0);
		fieldVals[2] = (String)nvpVect.elementAt(1);
		String[] tracked = new String[nvpVect.size() - 2];
		for (int i = 0; i < tracked.length; i++)
		    tracked[i] = (String)nvpVect.elementAt(i + 2);
		fieldVals[1] = tracked;
	    } else {
		fieldVals = new Object[appletFields.size()];
		for (int i = 0; i < fieldVals.length; i++)
		    fieldVals[i] = appletFields.elementAt(i);
	    }
	    currentAppletElement[1] = fieldVals;
	    pendingStateElements.addElement(currentAppletElement);
	    // Reset so that <SAE> or <FieldApplet> tags outside an <applet> are ignored.
	    currentAppletElement = null;
	} else if (name.equals("SAE") && parseMode == MODE_SAE) {
	    
	    // Change FastVector into array
	    if (stateSettings != null) {
		Enumeration keys = stateSettings.keys();
		while (keys.hasMoreElements()) {
		    String key = (String)keys.nextElement();
		    Object currentVal = stateSettings.get(key);
		    // Only keys that were repeated hold a FastVector, and they are converted to String[];
		    // single values stay plain Strings.
		    if (currentVal instanceof FastVector) {
			String[] vals = new String[((FastVector)currentVal).size()];
			((FastVector)currentVal).copyInto(vals);
			stateSettings.put(key, vals);
		    }
		}
	    }
	    
	    appletFields.addElement(stateSettings);
	    // Returning to applet mode lets a following <SAE> block in the same applet start a fresh
	    // hashtable.
	    parseMode = MODE_APPLET;
	}
    }
    
	// DocHandler interface
	
    public void startDocument() { 
        if (debug)  System.out.println("  start document");
    }

    public void endDocument() { 
        if (debug)  System.out.println("  end document");
    }
    
    /**
     * All state data travels in attributes, so element text is ignored.
     */
    public void text(String str) { }
    
}
