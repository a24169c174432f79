package app.event;

import static fenrevel.Statics.INSTRUMENT;

import fenrevel.Node;

import java.util.HashMap;

/**
 * This MouseMotionEvent indicates that the mouse is over a cell.
 */
public class MouseOverCellEvent extends MouseMotionEvent
{
    /** The command that identifies the MouseOverCellEvent */
    public final static String MOUSE_OVER_CELL_COMMAND = "MOUSE_OVER_CELL_COMMAND";

    /**
     * The ID of the cell under the mouse.
     * The value Double.NEGATIVE_INFINITY indicates no cell.
     */
    protected double cellId;

    /** The node underlying the mouse event when the event is fired. */
    protected Node node;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public MouseOverCellEvent( Object source, int id, String command )
    {
        // cellId stays 0.0 here, not the no-cell value. Only clearCellId sets
        // Double.NEGATIVE_INFINITY.
        super( source, id, command  );
        if (INSTRUMENT) System.out.println("new MouseOverCellEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the cell ID of the cell under the mouse.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  The ID of the cell under the mouse.
     */
    public MouseOverCellEvent(Object source, int id, String command, double cellId)
    {
        // This calls the three-argument MouseMotionEvent constructor, so the cell ID is kept only
        // in this class's own field.
        super(source, id, command);
        this.cellId = cellId;
        if (INSTRUMENT) System.out.println("new MouseOverCellEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cell ID = " + cellId);
    }

    /**
     * Sets the node underlying the mouse cursor when the event is fired.
     *
     * @param node The node underlying the mouse cursor when the event is
     * fired.
     */
    public void setNode( Node node )
    {
        this.node = node;
    }

    /**
     * Returns the node underlying the mouse cursor when the event is fired.
     *
     * @return The node underlying the mouse cursor when the event is fired;
     * may be null.
     */
    public Node getNode()
    {
        return node;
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
     * Double.NEGATIVE_INFINITY once cleared.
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
        // Marks that no cell is under the mouse, as the field comment defines.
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
        // super.toMap adds the mouse coordinates, so the map holds x-coord, y-coord, cellId and
        // Node. The node may be null.
        attributes = super.toMap();
        attributes.put("cellId", cellId);
        attributes.put("Node", node);

        return attributes;
    }
}
