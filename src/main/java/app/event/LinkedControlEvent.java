package app.event;

import static fenrevel.Statics.INSTRUMENT;
import static fenrevel.Statics.INSTRUMENT_LEVEL2;

/**
 * This ActionEvent is fired for linked controls.
 */
public class LinkedControlEvent extends HCEvent
{
    /** The action command for a linked control event. */
    public final static String LINKED_CONTROL_COMMAND = "LINKED_CONTROL_COMMAND";

    /** The link-from control name. */
    private String linkFromControl = "LINK_FROM_CONTROL";

    /** The link-to control name. */
    private String linkToControl = "LINK_TO_CONTROL";

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public LinkedControlEvent( Object source, int id, String command )
    {
        super( source, id, command  );

        // HCEvent's constructor runs the same check, so with INSTRUMENT_LEVEL2 on, a group-less id
        // such as 0x00000005 is reported twice.
        if( (id & EVENT_GROUP_MASK) == 0 && INSTRUMENT_LEVEL2 )
            System.out.println( "Warning: event id not derived from HC_COMBINED_EVENT_BASE" );

        // eventId and actionCommand were already set by the HCEvent constructor above.
        if( INSTRUMENT ) System.out.println( "new LinkedControlEvent: id= 0x"
            + Integer.toHexString(eventId) + " command= "
            + actionCommand );
    }
}
