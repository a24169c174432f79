package postoffice;

/**
 * Switches what the field shows. state tells which name is set: 1 group, 2 size, 4 colour,
 * 8 cell text (as SupportApplet.setGSCText reads it).
 */
public class ChangeCategoryMessage extends HoneycombAppletMessage {

	public static final int CODE = 0x40000000;

	public static final int GROUP = 1;
	public static final int SIZE = 2;
	public static final int COLOR = 4;
	public static final int CELLTEXT = 8;

	public int state;
	public String groupName;
	public String sizeName;
	public String colorName;
	public String celltextName;

	public ChangeCategoryMessage(int state, String name, String appletID, String SAEname) {
		super(CODE, appletID, SAEname);
		this.state = state;
		if(state == GROUP) groupName = name;
		else if(state == SIZE) sizeName = name;
		else if(state == COLOR) colorName = name;
		else if(state == CELLTEXT) celltextName = name;
	}
}
