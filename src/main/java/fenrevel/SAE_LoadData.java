package fenrevel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;

/** The GUI parent class for the load data button/check box. */
public class SAE_LoadData extends SupportAppletElement {

    /**
     * subscribesTo compares with ==, so only a message code exactly equal to this value is
     * accepted, not any single bit of it.
     */
    int                 subscriptionMask=HCUpdateMessage.CODE;
    // Miscellaneous
    SupportApplet       applet              = null;
    Component           primaryControl      = null;
    // general state
    Checkbox            checkbox            = null;
    private String      buttonLabel;
    private Button        button              = null;
    private boolean      buttonChecked       = false;  // determines whether the button click unchecks the checkbox

    // used to compute events that correspond to mouse action
    FastVector          names               = new FastVector(1,10);
    Color               color               = null;
    boolean             defaultChecked      = true;
    Image               image               = null;
    Rectangle           location            = null;
    Rectangle           hitArea             = null;
    Rectangle           imageArea           = null;

    // used to carry out action
    HCDataInterface hcdi;
    Schedule            schedule;
    long                serverTime;
    double              ageWindow;
    String              nodeAttribId;
    String              ageAttributeId;
    DataLoader          dataLoader;
    String              updateDataUrl;
    boolean             updatesEnabled;
    char            valueSeparator;

    DataLoadThread loaderThread;

    /**
     * On a null parent or parameter, or on a parse failure, this returns early: checkbox,
     * primaryControl and loaderThread stay null and no thread is started. A button or hit area
     * parsed before the failure does nothing.
     */
    public SAE_LoadData(SupportApplet parent,MediaTracker tracker, String label, String parameter) {

        if (parent==null || parameter==null) return;

        saeId=getSAEid();
        paramName=label;

        applet = parent;
        // Linked through the postoffice, the field's data are known already, as for the filters;
        // through page JavaScript the support applet hands them over once it joins the postoffice.
        setHCDI(parent.getHCDataInterface());

        if (!parseParams(parent,tracker,parameter)) {
            System.err.println("ERROR: SAE_LoadData: can't parse '" + parameter + "'");
            hitArea = null;
            if (button != null) button.setEnabled(false);
            return;
        }

        // A zero-size Label at the parsed location serves as the anchor handed to addCheckControl
        // and returned by getPrimaryControl.
        primaryControl = new Label();
        primaryControl.reshape(location.x,location.y,0,0);

        // make checkBox but no associated action (as an event target)
        checkbox = addCheckControl(parent,color,defaultChecked,location,primaryControl,null);

        // The thread is built only after parsing, so it gets the parsed values. urlIsFile is true
        // whenever the loaddata.urlIsFile parameter is present at all, whatever its value.
        loaderThread = new DataLoadThread(this
                ,schedule
                ,serverTime
                ,ageWindow
                ,nodeAttribId
                ,ageAttributeId
                ,dataLoader
                ,updateDataUrl
                ,updatesEnabled
                ,valueSeparator
                ,parent.getParameter("HC.UserID")
                ,parent.getParameter("loaddata.urlIsFile")!=null
                );
        // Pushes the checkbox's initial state into the thread before it starts, so updatesEnabled
        // from the parameter is overridden by defaultChecked.
        action(parent,checkbox,null);
        loaderThread.start();
    }

    /**
     * Getter and setter share the object's monitor, so receivePOmessage and readers see hcdi under
     * one lock.
     */
    public synchronized HCDataInterface getHCDI(){return hcdi;}
    public synchronized void setHCDI(HCDataInterface hcdi){this.hcdi=hcdi;}

    /**
     * The keys written here, "param" (lower-cased label) and "checkstate" ("true"/"false"), are
     * the ones setState reads back.
     */
    public FastHashtable getState() {

        // an element that failed to parse has no state
        if (checkbox == null) return null;
        FastHashtable ht = new FastHashtable(7);
        ht.put("param",paramName.toLowerCase());
        ht.put("checkstate",checkbox.getState()?"true":"false");
        return ht;
    }

    /**
     * Returns null on success and "Not Found" when param differs from paramName. This compare is
     * case-sensitive, so it relies on paramName being lower case already. Any exception, such as a
     * missing checkstate, becomes an error message.
     */
    public String setState(FastHashtable ht) {

        String param=(String) ht.get("param");
        String choiceId=null;
        if (!paramName.equals(param))return "Not Found";
        try {
            String state=(String) ht.get("checkstate");
            // Any value other than "true" unchecks the box.
            checkbox.setState(state.equals("true")?true:false);
            action(applet,checkbox,null);
        } catch (Exception e) {
            String s="Unable to set state for "+"load data duplicates control '";
            s+=(displayName==null)?param:displayName;
            s+="'";
            if (choiceId!=null) s+=": "+choiceId;
            return s;
        }
        return null;
    }

    /**
        Parses the "loaddata" parameter of the parent applet and creates the
        load data element.
        @param parent This is a reference to the parent applet which will be queried for
        parameters, as well as receive the GUI elements returned from this
        method.
        @param vers the version information used to find the parameter
        @param tracker is for supporting images used in the check box.
        @return A set of the GUI elements that are created from the parameter.
        */
    public static SupportAppletElement[] generateControls(SupportApplet parent,
            Object vers,MediaTracker tracker) {
        // One element is always added, even when parameter is null; the constructor then returns
        // early, so the array always has length 1.
        FastVector vec = new FastVector(5,5);
        String parameter = FieldApplet.
            parseVersion((int[]) vers,4.0,"loaddata",null,parent);
        vec.addElement(new SAE_LoadData(parent,tracker,"loaddata",parameter));
        SupportAppletElement[] ret_val = new SupportAppletElement[0];
        if (vec.size()>0) {
            ret_val = new SupportAppletElement[vec.size()];
            vec.copyInto(ret_val);
        }
        return ret_val;
    }

    public boolean mouseIn(int x, int y) {
        return (hitArea==null)?false:hitArea.inside(x,y);
    }

    public boolean usesControl(Object obj) {return (obj==null)?false:(obj==checkbox || obj==button);
                                          }

    public FastVector getNames() {return names;}

    public Component getPrimaryControl() {return primaryControl;}

    /**
     * A click in the hit area toggles the box and then takes the same path as a direct checkbox
     * click.
     */
    public void mouseUp(SupportApplet parent,int x,int y) {

        checkbox.setState(!checkbox.getState());
        action(parent,checkbox,null);
    }

    public void action(SupportApplet parent, Object obj, Object arg){

        if (obj==checkbox){											// Clicking on the checkbox
            loaderThread.setUpdatesEnabled(checkbox.getState());
        }
        else if (obj==button){										// Push button
            // With buttonChecked, updates are switched off before the forced load, so the load
            // runs once and periodic updates stop.
            if (buttonChecked){										// button click unchecks the checkbox
                checkbox.setState(false);
                loaderThread.setUpdatesEnabled(checkbox.getState());
            }

            loaderThread.loadNow();
        }
    }

    /**
     * The clip uses imageArea's current size; afterwards it takes the image's own size, which AWT
     * reports as -1 while that size is not yet known.
     */
    public void paint(Graphics g) {

        super.paint(g);
        if (imageArea != null && image != null) {
            paintClipped(g,imageArea,image);
            imageArea.width = image.getWidth(null);
            imageArea.height = image.getHeight(null);
        }
    }



    /**
            * This method returns true if the event code
            * equals the subscription mask.
            */
    public boolean subscribesTo(int pocode){

        return pocode==subscriptionMask;
    }


    /**
            * This method returns the subscription mask.
            */
    public int getSubscriptions(){

        return subscriptionMask;
    }



    /**
    * Handle HoneycombAppletMessages of the type HCUpdateMessage.
    */
    public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception{
        // Only the first message sets hcdi; later messages are ignored. A message that is not an
        // HCUpdateMessage throws ClassCastException here.
        HCUpdateMessage ucme=null;

             if(this.getHCDI()==null) {
                         ucme=(HCUpdateMessage) msg;

                this.setHCDI(ucme.hcdi);                        // set HCDataInterface
             }


        return true;
    }

    /**
     * Under the clip, backgroundImage is drawn at the origin when set; otherwise the rectangle is
     * cleared. The image itself is then drawn through the unclipped g.
     */
    private void paintClipped(Graphics g, Rectangle rectangle, Image image) {

        Graphics tmpG = g.create();
        tmpG.clipRect(rectangle.x,rectangle.y,rectangle.width,rectangle.height);
        if (backgroundImage != null) tmpG.drawImage(backgroundImage,0,0,null);
        else tmpG.clearRect(rectangle.x,rectangle.y,rectangle.width,rectangle.height);
        tmpG.dispose();
        g.drawImage(image,rectangle.x,rectangle.y,null);
    }


    /**
        This method parses out the components that are relevant to the object's
        initialization.
        @param applet parent that will receive all parsed components
        @param parameter describes actual details of the element, as passed in
        by the applet tag in the browser
        @return true if parsing was successful, false otherwise
        */
    private boolean parseParams(Applet applet, MediaTracker tracker, String parameter) {

            // required
        String rectanglePart;
        String imagePart;
        String serverTimeS;
        String scheduleS;
        String ageWindowS;
        String dataLoaderClassNameS;

            // optional
        String buttonAttrib;

        // Tokens, in order: rectangles, image preamble, default checked, color, name, server time,
        // schedule, age window, age attribute id, node attribute id, loader class name, update
        // URL, updates enabled, value separator. A 15th holds "label^rectangle" for a button, and
        // a 16th holds the button-unchecks flag.
        String tokens[];
        int idx=0;

        if (parameter==null) return false;

            // split the parameter into tokens
        tokens = parseTokens(parameter,"|");

        if (tokens.length < 14) return false;

        rectanglePart=tokens[idx++].trim();
        // Unlike the other tokens, this one is not trimmed.
        imagePart=tokens[idx++];

        // Only "T", in either case, means checked; anything else means unchecked.
        defaultChecked=(tokens[idx++].trim().equalsIgnoreCase("T"))?true:false;
        color=parseColor(tokens[idx++].trim());
        names.addElement(tokens[idx++].trim());

        serverTimeS = tokens[idx++].trim();
        scheduleS = tokens[idx++].trim();
        ageWindowS = tokens[idx++].trim();
        ageAttributeId = tokens[idx++].trim();
        nodeAttribId = tokens[idx++].trim();
        dataLoaderClassNameS = tokens[idx++].trim();
        updateDataUrl = tokens[idx++].trim();
        updatesEnabled = (tokens[idx++].trim().equalsIgnoreCase("t"))?true:false;
        // Only the first character is kept; a blank token makes charAt throw, which leaves by
        // exception rather than by returning false.
        valueSeparator = tokens[idx++].trim().charAt(0);

            // optional button attributes
        if (tokens.length > 14) {
            String[] buttonTokens;

            // The button is added to the applet here, before the later checks, so it stays added
            // (disabled by the constructor) even if a later check returns false.
            buttonAttrib = tokens[idx++];
            buttonTokens = parseTokens(buttonAttrib,"^");
            buttonLabel = buttonTokens[0].trim();

            Rectangle buttonRect = parseRectangle(buttonTokens[1]);
            if (buttonRect == null){
                System.out.println("SAE_LoadData Param Error: Invalid button location");
                return false;
            }
            button = addButtonControl(applet,buttonLabel,buttonRect);
            button.setVisible(true);
        }

            // The option 'button click unchecks the checkbox'
        if (tokens.length > 15)
            buttonChecked      = (tokens[idx].trim().equalsIgnoreCase("T"))?true:false;

            // parse out the rectangles
        Rectangle rectangles[] = parseRectangles(rectanglePart);

        // The first rectangle is required. A second one becomes the hit area; with more than two,
        // hitArea stays null.
        if (rectangles.length == 0 || rectangles[0] == null) return false;
        location = rectangles[0];
        if (rectangles.length == 2) {
            hitArea = rectangles[1];
            if (hitArea==null) return false;
        }

            // imagePart is the preamble used for the image in the label rectangle
        if (imagePart.length() > 0) {
            // If parseLabel yields null, imageArea stays null and paint draws no image.
            Rectangle rectangle = parseLabel(imagePart);
            if (rectangle != null) imageArea = rectangle;


        }

        try {serverTime = Long.valueOf(serverTimeS).longValue();}
        catch (Exception e) {System.err.println("SAE_LoadData: invalid serverTime: " + serverTimeS);
                             return false;}

        try{
            // The offset is server minus local clock in whole seconds, truncated toward zero.
            // Example: 1,000,000 ms server and 940,500 ms local gives 59.
            schedule = new Schedule(scheduleS,(serverTime - System.currentTimeMillis())/1000);
        }
        catch (AppletException e){
            System.out.println("SAE_LoadData: invalid schedule\nReason: "+e.getMessage());
            return false;
        }
        catch (Exception npe){
            System.err.println("SAE_LoadData (failed schedule parse): " + npe.getMessage());
            return false;
        }

        // An unparseable age window does not fail the parse; it becomes -1, and any value of 0 or
        // less skips the ageAttributeId check below.
        try {ageWindow = Double.valueOf(ageWindowS).doubleValue();}
        catch (Exception e) {System.err.println("SAE_LoadData: invalid ageWindow: " + ageWindowS + ". Skip aging nodes.");
                             ageWindow=-1;}

        if (ageWindow > 0 && ageAttributeId.length() == 0) {
            System.err.println("SAE_LoadData: no ageAttributeId specified");
            return false;
        }

        if (nodeAttribId.length() == 0) {
            System.err.println("SAE_LoadData: no nodeAttribId specified");
            return false;
        }

        try{
            // Loads the class by simple name from the fenrevel package. It needs a public
            // no-argument constructor; a failed cast is caught here too and returns false.
            dataLoader = (DataLoader) Class.forName("fenrevel." + dataLoaderClassNameS).newInstance();
        }
        catch (Exception e){System.err.println("ERROR: can't load data loader class: " + dataLoaderClassNameS);
                            return false;}

        if (updateDataUrl.length() == 0) {
            System.err.println("SAE_LoadData: no updateDataUrl specified");
            return false;}


        return true;
    }
}
