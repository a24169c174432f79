package fenrevel;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import postoffice.HoneycombAppletMessage;
import postoffice.MouseOverStateMessage;
import postoffice.PostOffice;

/** The GUI parent class for the check box on the screen that controls
	mouse-overs.
 */
public class SAE_MouseOverClick extends SupportAppletElement{


	SupportApplet applet=null;
	Component primaryControl=null;
	Checkbox checkbox;

	String label;
	Color color;
	boolean defaultChecked=true;

	Rectangle location= null;
	Rectangle hitArea = null;

	/**
	 * On null input or a parse failure, checkbox and primaryControl stay null.
	 */
	public SAE_MouseOverClick(SupportApplet parent,MediaTracker tracker,String label,String parameter){

		if (parent==null || parameter==null)return;
		saeId=getSAEid();
		paramName=label;

		applet = parent;
		if (!parseParams(parent,tracker,parameter))
			{
			System.err.println("ERROR: SupportApplet: can't parse '"+parameter+"'");
			return;
			}

		primaryControl = new Label();
		primaryControl.reshape(location.x,location.y,0,0);

			// make checkBox but no associated action (as an event target)
		checkbox=addCheckControl(parent,color,defaultChecked,location,primaryControl,null);

		// Posts the initial checkbox state so receivers match defaultChecked from the start.
		action(parent,checkbox,null);
	}

	public FastHashtable getState(){

		FastHashtable ht = new FastHashtable(7);
		ht.put("param",paramName.toLowerCase());
		ht.put("checkstate",checkbox.getState()?"true":"false");
		return ht;
	}

	/**
	 * Returns null on success, "Not Found" when param differs from paramName, or a message on any
	 * exception.
	 */
	public String setState(FastHashtable ht){

		String param=(String)ht.get("param");
		String choiceId=null;
		if( !paramName.equals(param) ) return "Not Found";
		try{
			String state=(String)ht.get("checkstate");
			checkbox.setState(state.equals("true")?true:false);
			action(applet,checkbox,null);
		}catch(Exception e){
			return "Unable to set state for "+param;
		}
		return null;
	}

	/**
	 * An element is created only when a versioned "mouseoverclick" parameter exists; otherwise the
	 * array is empty.
	 */
	public static SupportAppletElement[] generateControls( SupportApplet parent, Object field, MediaTracker tracker ){
		FastVector vec = new FastVector( 5,5 );
		String parameter;
		String labelName = "mouseoverclick";

		parameter = FieldApplet.parseVersion( (int[])field, 4.0, labelName, null, parent );

		if( parameter != null ){
			vec.addElement( new SAE_MouseOverClick(parent,tracker,labelName,parameter) );
		}

		SupportAppletElement[] ret_val = new SupportAppletElement[0];
		if( vec.size() > 0 ){
			ret_val = new SupportAppletElement[vec.size()];
			vec.copyInto( ret_val );
		}

		return ret_val;

	}

    public boolean mouseIn(int x, int y){
        return (hitArea==null)?false:hitArea.inside(x,y);
    }

	public boolean usesControl(Object obj){return (obj==null)?false:(obj==checkbox);}

	public Component getPrimaryControl(){return primaryControl;}

	/**
	 * A click in the hit area toggles the box and then takes the same path as a direct checkbox
	 * click.
	 */
	public void mouseUp(SupportApplet parent,int x,int y){
		checkbox.setState(!checkbox.getState());
		action(parent,checkbox,null);
	}

	public void action(SupportApplet parent,Object obj,Object arg){

		HoneycombAppletMessage po_msg = null;
		if (obj==checkbox){											// Clicking on the checkbox
			// The message carries the inverse of the checkbox state: checked sends false,
			// unchecked sends true.
			po_msg = new MouseOverStateMessage(!checkbox.getState() );
			po_msg.SAEid = saeId;
		}

		if( po_msg != null ){
			// Posted only to the applet's own group.
			PostOffice.post(po_msg,applet.getGroup());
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
	private boolean parseParams(Applet applet,MediaTracker tracker,String parameter){

			// required
		String rectanglePart;
		String imagePart;

		String tokens[];
		int idx=0;

		if (parameter==null) return false;

			// split the parameter into tokens
		tokens = parseTokens(parameter,"|",true);
		// Exactly four tokens: rectangles, image preamble, default checked ("T" in either case),
		// color.
		if (tokens.length != 4) return false;

		rectanglePart=tokens[idx++].trim();
		imagePart=tokens[idx++];
		defaultChecked = (tokens[idx++].trim().equalsIgnoreCase("T"))?true:false;
		color=parseColor(tokens[idx++].trim());


			// parse out the rectangles
		Rectangle rectangles[] = parseRectangles(rectanglePart);

		if (rectangles.length == 0 || rectangles[0] == null) return false;
		location = rectangles[0];
		// A second rectangle becomes the hit area; with more than two, hitArea stays null and
		// mouseIn is always false.
		if (rectangles.length == 2) {
			hitArea = rectangles[1];
			if (hitArea==null) return false;
		}

			// imagePart is the preamble used for the image in the label rectangle
		if (imagePart.length() > 0) {
			parseLabel(imagePart);
		}

		return true;
	}
}
