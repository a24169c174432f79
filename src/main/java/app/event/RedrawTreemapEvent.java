package app.event;

import static fenrevel.Statics.INSTRUMENT;

import java.util.HashMap;

/**
 * This ActionEvent indicates HC needs to be redrawn.
 */
public class RedrawTreemapEvent extends HCEvent
{
    /** The action command for the redraw event. */
    public static final String REDRAW_TREEMAP_COMMAND = "REDRAW_TREEMAP";

    /** How many nodes are visible drawn */
    protected int visible;

    /** How many nodes are in the tree */
    protected int total;

    /**
     * Instantiates a new ActionEvent with identifiers and and action command.
     *
     * @param source The object firing the event.
     * @param id The specification of the event.
     * @param actionCommand A string describing the event.
     */
    public RedrawTreemapEvent(Object source, int id, String actionCommand)
    {
        // This form leaves visible and total at 0.
        super(source, id, actionCommand);
        // super.getID() is HCEvent's override, which returns the id stored by HCEvent.
        if (INSTRUMENT)
            System.out.println("new RedrawTreemapEvent: id= 0x"
               + Integer.toHexString(super.getID()) + " command= "
               + super.getActionCommand());

    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the counts of visible and total nodes.
     *
     * @param source The object firing the event.
     * @param id The specification of the event.
     * @param actionCommand A string describing the event.
     * @param visible The number of nodes visible in the treemap.
     * @param total The number of nodes in the treemap.
     */
    public RedrawTreemapEvent(Object source, int id, String actionCommand,
        int visible, int total)
    {
        super(source, id, actionCommand);
        if (INSTRUMENT)
            System.out.println("new RedrawTreemapEvent: id= 0x"
               + Integer.toHexString(super.getID()) + " command= "
               + super.getActionCommand());
        this.total = total;
        this.visible = visible;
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
        // The counts are boxed as Integer and added on top of the eventId, actionCommand and
        // timestamp keys from the fresh map HCEvent.toMap returns.
        attributes.put("visible", visible);
        attributes.put("total", total);

        return attributes;
    }
}
