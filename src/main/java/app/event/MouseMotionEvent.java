package app.event;

import java.util.HashMap;

/**
 * Represents events that involve mouse motion.
 */
public class MouseMotionEvent extends HCEvent
{
    /** The action command for a motion event. */
    public final static String MOUSE_MOTION_COMMAND = "MOUSE_MOTION_COMMAND";

    /** The x position of the mouse pointer. */
    protected int xCoord;

    /** The y position of the mouse pointer. */
    protected int yCoord;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public MouseMotionEvent( Object source, int id, String command )
    {
        super( source, id, command  );
    }

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  Not used.
     */
    public MouseMotionEvent(Object source, int id, String command, double cellId)
    {
        // cellId is discarded here. Subclasses that need it store their own copy.
        super(source, id, command);
    }

    /**
     * Sets the coordinates of the mouse movement.
     *
     * @param x The coordinate along the x(horizontal) axis.
     * @param y The coordinate along the y(vertical) axis.
     */
    public void setCoords( int x, int y )
    {
        // Coordinates stay 0 until this is called, since neither constructor sets them.
        xCoord = x;
        yCoord = y;
    }

    /**
     * Returns the x position of the mouse pointer.
     *
     * @return The x position of the mouse pointer.
     */
    public int getXCoord()
    {
        return xCoord;
    }

    /**
     * Returns the y position of the mouse pointer.
     *
     * @return The y position of the mouse pointer.
     */
    public int getYCoord()
    {
        return yCoord;
    }

    /**
     * Put key event data in a HashMap.
     *
     * @return The filled-in HashMap.
     */
    @Override
    public HashMap toMap()
    {
        attributes = super.toMap();
        // These keys use hyphens, x-coord and y-coord, unlike the camel-case keys from HCEvent.
        attributes.put("x-coord", xCoord);
        attributes.put("y-coord", yCoord);

        return attributes;
    }
}
