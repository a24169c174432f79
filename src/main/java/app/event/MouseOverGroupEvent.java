package app.event;

import static fenrevel.Statics.INSTRUMENT;

import fenrevel.GroupNode;

import java.util.HashMap;

/**
 * This MouseMotionEvent indicates that the mouse is over a group.
 */
public class MouseOverGroupEvent extends MouseMotionEvent
{
    /** The command that identifies the MouseOverGroupEvent */
    public final static String MOUSE_OVER_GROUP_COMMAND = "MOUSE_OVER_GROUP_COMMAND";

    /**
     * The ID of the cell under the mouse.
     * The value Double.NEGATIVE_INFINITY indicates no cell.
     */
    protected double cellId;

    /** The group underlying the mouse event when the event is fired. */
    protected GroupNode group;


    /**
     * Instantiates a new GroupEvent with identifiers
     * and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public MouseOverGroupEvent( Object source, int id, String command )
    {
        super( source, id, command  );
        // At this point cellId is 0.0 and both coordinates are 0, since nothing has set them yet.
        if (INSTRUMENT) System.out.println("new MouseOverGroupEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cellId= " + cellId + " x=" + this.getXCoord() + " y=" + this.getYCoord());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the cell ID of the cell under the mouse.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  The ID of the cell under the mouse.
     */
    public MouseOverGroupEvent(Object source, int id, String command, double cellId)
    {
        // MouseMotionEvent discards a cell ID, so it is kept in this class's own field.
        super(source, id, command);
        this.cellId = cellId;
        if (INSTRUMENT) System.out.println("new MouseOverGroupEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cell ID = " + cellId);
    }


    /**
     * Sets the group underlying the mouse cursor when the event is fired.
     *
     * @param group The group underlying the mouse cursor when the event is
     *              fired.
     */
    public void setGroup(GroupNode group)
    {
        this.group = group;
    }

    /**
     * Returns the group underlying the mouse cursor when the event is fired.
     * @return The group underlying the mouse cursor when the event is fired;
     *         may be null.
     */
    public GroupNode getGroup()
    {
        return group;
    }


    /**
     * Sets the cell ID of the cell under the mouse cursor.
     * @param cellId The cell ID of the cell under the mouse cursor.
     */
    public void setCellId(double cellId)
    {
        this.cellId = cellId;
    }

    /**
     * Returns the cell ID of the cell under the mouse cursor.
     * @return The cell ID of the cell under the mouse cursor, or
     *         Double.NEGATIVE_INFINITY once cleared.
     */
    public double getCellId()
    {
        return cellId;
    }

    /**
     * Clears the cell ID.
     */
    public void clearCellId()
    {
        cellId = Double.NEGATIVE_INFINITY;
    }

    /**
     * Put key event data in a HashMap, including the group's title.
     *
     * @return The filled-in HashMap.
     */
    @Override
    public HashMap toMap()
    {
        attributes = super.toMap();
        attributes.put("cellId", cellId);
        // The group is stored under the Node key, the same key the cell events use for their node.
        attributes.put("Node", group);
        // Title is always present: the group's TITLE data when a group is set, otherwise an empty
        // string.
        if (group != null)
        {
            // The TITLE data must be a String, or this cast throws ClassCastException.
            String title = (String)group.getData( "TITLE" );
            attributes.put( "Title", title );
        }
        else
        {
            attributes.put( "Title", "" );
        }

        return attributes;
    }
}
