package fenrevel;

import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import sybedex.MouseOverLayout;
import postoffice.HCDataMessage;
import postoffice.HoneycombAppletMessage;
import org.json.JSONObject;

/** The GUI parent class for the mouse over info window */
public class SAE_MouseOver extends SupportAppletElement{


	/**
	 * subscribesTo compares with ==, so only this exact message code is accepted.
	 */
	int subscriptionMask=HCDataMessage.CODE;

	MouseOverLayout cellWindow;
	Rectangle location;
	FastHashtable stateTable;
	NodeInterface currentNode;
	HCDataInterface hcdi;
	SupportApplet applet;
	boolean frozen = false;
	
	String cellId = null;
	int xCoord = -1;
	int yCoord = -1;
	
	/**
	 * Guards only updateCellMobox, updateGroupMobox and showLockedCell; receivePOmessage and paint do not take it.
	 */
	Object lock = new Object();
	
	/**
	 * On null input or a parse failure, location stays null.
	 */
	public SAE_MouseOver(SupportApplet parent,MediaTracker tracker,String parameter){

		if (parent==null || parameter==null)return;

		saeId=getSAEid();
		applet = parent;

		if (!parseParams(parent,parameter))
			{

			System.err.println("ERROR: SupportApplet: can't parse '"+parameter+"'");
			return;
			}

	}

	/**
	 * Creates an element only when a "mouseover" parameter is present; there is no version lookup
	 * here.
	 */
	public static SupportAppletElement[] generateControls(SupportApplet parent, Object field, MediaTracker tracker){
		String parameter = parent.getParameter("mouseover");
		SupportAppletElement[] ret_val = new SupportAppletElement[0];

        if (parameter != null) {
            ret_val = new SupportAppletElement[1];
            ret_val[0] = new SAE_MouseOver(parent,tracker,parameter);
        }

		return ret_val;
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
    * Handle HoneycombAppletMessages of the type HCDataMessage.
    */
    public boolean receivePOmessage(HoneycombAppletMessage msg) throws Exception{

        // Any message type other than HCDataMessage throws ClassCastException here.
        hcdi = ((HCDataMessage) msg).hcdi;
 		// While frozen, the window sticks to the previous node and follows the current node only
 		// when there is none. An unchanged previous node returns early without a repaint.
 		if (frozen)
 			{

 			if (hcdi.getPreviousNode()==null)currentNode=hcdi.getCurrentNode();
 			else if( hcdi.getPreviousNode() == currentNode ) return true;
 			else currentNode = hcdi.getPreviousNode();
 			}
 		else currentNode = hcdi.getCurrentNode();

		if( currentNode == null ){
				cellWindow = null;
		}else{
			// Groups and single cells use separate layouts, both taken from hcdi's parameters.
			if( currentNode.isGroup() ){
				cellWindow = (MouseOverLayout)hcdi.getParam( Statics.GROUP_MOUSEOVER );
			}else{
				cellWindow = (MouseOverLayout)hcdi.getParam( Statics.CELL_MOUSEOVER );
			}
		}

    	applet.repaint();
        return true;
    }

	public void paint(Graphics g) {

		super.paint(g);
		// a parameter that failed to parse gives no box to draw
		if (location == null) return;

		Graphics tmpG = g.create();
		tmpG.clipRect(location.x,location.y,location.width,location.height);

		if(cellWindow != null ){
			try{
			    // The applet path is used only while hcdi is null, that is, until a message has
			    // supplied one.
			    if( hcdi != null ){ // mouse over gets data from the hcdi
                    cellWindow.measureForNode(tmpG,hcdi,location.width,0,currentNode);
                    cellWindow.drawLayout(tmpG,hcdi,location.x, location.y);
    			}else{  // no hcdi - gets data from the applet
                    cellWindow.measureForData(tmpG,applet,location.width,0,cellId,xCoord,yCoord);
                    cellWindow.drawLayout(tmpG,null, location.x, location.y);
			    }
			}catch(Exception nfe){}
		}else{
			// With no layout, the area is filled with the applet background.
			tmpG.setColor(applet.getBackground());
     		tmpG.fillRect(location.x, location.y, location.width, location.height);
		}

		tmpG.dispose();
	}

	/**
	 * Freezing shows the selected cell at once, from hcdi or, in page-script mode, through the
	 * page. It always switches to the cell layout.
	 */
	public void freezeMobox( boolean frozen ){
		this.frozen = frozen;
		if( this.frozen && hcdi != null && hcdi.getPreviousNode() != null &&
				hcdi.getPreviousNode() != currentNode){
			currentNode = hcdi.getPreviousNode();
			cellWindow = (MouseOverLayout)hcdi.getParam( Statics.CELL_MOUSEOVER );
			applet.repaint();
		}else if( this.frozen && applet.getHCDataInterface() == null &&
				showLockedCell() ){
			applet.repaint();
		}
	}

	public boolean isMoboxFrozen(){
		return frozen;
	}

	/**
	 * Update the mouse over window for the cell under the mouse.
	 * @return true if update was carried out
	 */
	public boolean updateCellMobox(){

		// Returns false only when frozen and the previous cell id equals the mouse-over cell id.
		synchronized( lock ){
			cellId = applet.js_getMouseOverCellId();//mouse over cell id
			if( frozen ){
				String prevCellId = applet.js_getPreviousNodeId();
				if( prevCellId != null ){ //we locked onto a cell
					if( prevCellId.equals( cellId) ){
						return false;
					}else{
						cellId = applet.js_getPreviousNodeId();
					}
				}
			}

			if( cellId == null ){
				cellWindow = null;
			}else{
				cellWindow = (MouseOverLayout)applet.getParam( Statics.CELL_MOUSEOVER );
			}
			return true;

		}
	}

	/**
	 * Shows the cell a frozen box locked onto, without asking for the cell under the mouse.
	 * @return false if no cell is locked
	 */
	private boolean showLockedCell(){
		synchronized( lock ){
			String prevCellId = applet.js_getPreviousNodeId();
			if( prevCellId == null ) return false;
			cellId = prevCellId;
			cellWindow = (MouseOverLayout)applet.getParam( Statics.CELL_MOUSEOVER );
			return true;
		}
	}

	public boolean updateGroupMobox( Object jsEvent ){
		synchronized( lock ){
			// A frozen box stays on the cell it locked onto.
			if( frozen && showLockedCell() ) return true;
			try{
				// Expects an eventData object with x-coord, y-coord, Title and cellId. A failure
				// part way leaves fields set before it changed and returns false.
				JSONObject jsobj = new JSONObject( jsEvent.toString() );
				jsobj.getJSONObject("attributeData");
				JSONObject evtdata = jsobj.getJSONObject("eventData");
				xCoord = evtdata.getInt( "x-coord" );
				yCoord = evtdata.getInt( "y-coord" );
				String title = evtdata.getString( "Title" );
				cellId = evtdata.getString( "cellId" );
				// A null or blank title clears the window rather than showing an empty group
				// layout.
				if( title == null || title.trim().length() == 0 ){
					cellWindow = null;
				}else{
				    cellWindow = (MouseOverLayout)applet.getParam( Statics.GROUP_MOUSEOVER );
				}
			}catch( Exception nfe ){
				nfe.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	This method parses out the components that are relevant to the object's
	initialization.
        @param applet parent that will receive all parsed components
	@param parameter describes actual details of the element, as passed in
		by the applet tag in the browser
        @return true if parsing was successful, false otherwise
	*/
	private boolean parseParams(SupportApplet applet, String parameter){

			// required
		String rectanglePart;

		String tokens[];
		int idx=0;

		if (parameter==null) return false;

			// split the parameter into tokens
		tokens = parseTokens(parameter,"|");
		// Exactly two tokens: label preamble, then rectangles.
		if (tokens.length != 2)
		{
			return false;
		}
		else
		{
			parseLabel(tokens[idx++]);
			rectanglePart=tokens[idx++];
		}

			// parse out the rectangles
		Rectangle rectangles[] = parseRectangles(rectanglePart);

		// Only the first rectangle is used; a null first entry is still accepted.
		if (rectangles.length == 0) return false;
		location = rectangles[0];

		return true;
	}
}
