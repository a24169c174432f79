package app.event;

import static fenrevel.Statics.INSTRUMENT;

import java.util.HashMap;

/**
 * This ActionEvent indicates that a track operation has been set on or off.
 */
public class TrackEvent extends HCEvent
{
    /** The action command indicating that a track operation has been turned on. */
    public final static String TRACK_ON_COMMAND = "TRACK_ON";
    /** The action command indicating that a track operation has been turned off. */
    public final static String TRACK_OFF_COMMAND = "TRACK_OFF";

    /** The ID of the cell involved. */
    private double cellId;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public TrackEvent( Object source, int id, String command )
    {
        // cellId stays 0.0 until it is set. Double.NEGATIVE_INFINITY comes only from clearCellId.
        super( source, id, command  );
        if (INSTRUMENT) System.out.println("new TrackEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the cell ID of the cell involved.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  The ID of the cell involved.
     */
    public TrackEvent(Object source, int id, String command, double cellId)
    {
        super(source, id, command);
        this.cellId = cellId;
        if (INSTRUMENT) System.out.println("new TrackEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cell ID = " + this.cellId);
    }

    /**
     * Sets the cell ID of the cell involved.
     * @param cellId The cell ID of the cell involved.
     */
    public void setCellId(double cellId)
    {
        this.cellId = cellId;
    }

    /**
     * Returns the cell ID of the cell involved.
     * @return The cell ID of the cell involved.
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
        // Double.NEGATIVE_INFINITY marks no cell, as in the other cell events.
        cellId = Double.NEGATIVE_INFINITY;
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
        // cellId is boxed as a Double and sits alongside HCEvent's eventId, actionCommand and
        // timestamp keys.
        attributes.put("cellId", cellId);

        return attributes;
    }
}
