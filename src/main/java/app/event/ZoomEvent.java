package app.event;

import static fenrevel.Statics.INSTRUMENT;

import java.util.HashMap;

/**
 * This ActionEvent indicates that the tree has been zoomed.
 */
public class ZoomEvent extends HCEvent
{
    /** The action command indicating that the tree has been zoomed in. */
    public final static String ZOOM_IN_COMMAND = "ZOOM_IN";
    /** The action command indicating that the tree has been zoomed. */
    public final static String ZOOM_TO_COMMAND = "ZOOM_TO";
    /** The action command indicating that the tree has been zoomed out. */
    public final static String ZOOM_OUT_COMMAND = "ZOOM_OUT";

    /** The ID of the cell that the tree has been zoomed to. */
    private double cellId;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * The cell ID may be assigned later.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public ZoomEvent( Object source, int id, String command )
    {
        // cellId reads 0.0 until setCellId runs, which is not the no-cell value.
        super( source, id, command  );
        if (INSTRUMENT) System.out.println("new ZoomEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the cell ID of the cell to which the tree has been zoomed.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  The ID of the cell to which the tree has been zoomed.
     */
    public ZoomEvent(Object source, int id, String command, double cellId)
    {
        super(source, id, command);
        this.cellId = cellId;
        if (INSTRUMENT) System.out.println("new ZoomEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cell ID = " + this.cellId);
    }

    /**
     * Sets the cell ID of the cell the tree has been zoomed in.
     * @param cellId The cell ID of the cell the tree has been zoomed in.
     */
    public void setCellId(double cellId)
    {
        this.cellId = cellId;
    }

    /**
     * Returns the cell ID of the cell to which the tree has been zoomed in.
     * @return The cell ID of the cell to which the tree has been zoomed in.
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
        // Double.NEGATIVE_INFINITY marks no cell; it compares below every finite ID.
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
        // Uses the same cellId key as the other cell events.
        attributes.put("cellId", cellId);

        return attributes;
    }
}
