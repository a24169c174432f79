package app.event;

import static fenrevel.Statics.INSTRUMENT;

import fenrevel.Node;

import java.util.HashMap;

/**
 * This MouseClickOpenMenuEvent indicates that the mouse has been clicked over a cell.
 */
public class MouseClickOpenMenuEvent extends HCEvent
{
    /** The command that identifies the MouseClickOpenMenuEvent */
    public final static String MOUSE_CLICK_ON_CELL_COMMAND = "MOUSE_CLICK_ON_CELL_COMMAND";

    /**
     * The ID of the cell clicked on.
     * The value Double.NEGATIVE_INFINITY indicates no cell.
     */
    private double cellId;

    /** The node that has been clicked on. */
    protected Node node;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     *
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public MouseClickOpenMenuEvent( Object source, int id, String command )
    {
        // cellId stays 0.0 with this form. Only clearCellId sets the no-cell value.
        super( source, id, command  );
        if (INSTRUMENT) System.out.println("new MouseClickOpenMenu: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the cell ID of the cell clicked on.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param cellId  The ID of the cell clicked on.
     */
    public MouseClickOpenMenuEvent(Object source, int id, String command, double cellId)
    {
        super(source, id, command);

        this.cellId = cellId;
        if (INSTRUMENT) System.out.println("new MouseClickOpenMenu: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + " cell ID = " + this.cellId);
    }

    /**
     * Sets the cell ID of the cell clicked on.
     * @param cellId The cell ID of the cell clicked on.
     */
    public void setCellId(double cellId)
    {
        // With INSTRUMENT on, each set is logged before the field changes.
        if (INSTRUMENT)
          System.out.println("MouseClickOpenMenuEvent: setting cell id: " + cellId);
        this.cellId = cellId;
    }

    /**
     * Sets the node underlying the mouse cursor when the event is fired.
     *
     * @param node  The node underlying the mouse cursor when the event is fired.
     */
    public void setNode(Node node)
    {
        this.node = node;
    }

    /**
     * Returns the node underlying the mouse cursor when the event is fired.
     *
     * @return  The node underlying the mouse cursor when the event is fired.
     */
    public Node getNode()
    {
        // Null if setNode has not been called.
        return node;
    }

    /**
     * Returns the cell ID of the cell clicked on.
     * @return The cell ID of the cell clicked on, or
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
        // Double.NEGATIVE_INFINITY marks a click over no cell.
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
        // cellId is boxed as a Double. The node may be null and is then stored as a null value.
        attributes.put("cellId", cellId);
        attributes.put("Node", node);

        return attributes;
    }
}
