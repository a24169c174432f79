package app.event;

import static fenrevel.Statics.INSTRUMENT;
import static fenrevel.Statics.INSTRUMENT_LEVEL2;

import java.util.HashMap;

/**
 * An id packs a group in bits 16 to 19 and an event number in the low 16 bits.
 */
public class HCEvent extends java.awt.event.ActionEvent
{
    //------------------------------------------------------------------------
    //  declarations
    //------------------------------------------------------------------------
    public static final int EVENT_ID_MASK               = 0x000FFFFF; // bits used for event id's
    /**
     * Each group base is a single bit inside EVENT_GROUP_MASK. An id is a base plus a small index,
     * e.g. PRIMARY_EVENT_3 = 0x00010000 + 3 = 0x00010003.
     */
    public static final int EVENT_GROUP_MASK            = 0x000F0000; // bits used for event group id's
    public static final int COMBINED_BASE_1             = 0x00010000; // base id for primary event group id's
    public static final int COMBINED_BASE_2             = 0x00020000; // base id for secondary event group id's
    public static final int COMBINED_BASE_4             = 0x00040000; // base id for tertiary event group id's
    public static final int COMBINED_BASE_8             = 0x00080000;

    public static final int PRIMARY_EVENT_1             = 0x00010001; // primary event
    public static final int PRIMARY_EVENT_2             = 0x00010002; // primary event
    public static final int PRIMARY_EVENT_3             = 0x00010003; // primary event
    public static final int PRIMARY_EVENT_4             = 0x00010004; // primary event
    public static final int PRIMARY_EVENT_5             = 0x00010005; // primary event

    public static final int SECONDARY_EVENT_1           = 0x00020001; // secondary event
    public static final int SECONDARY_EVENT_2           = 0x00020002; // secondary event

    public static final int TERTIARY_EVENT_1            = 0x00040001; // tertiary event
    public static final int SECONDARY_EVENT_3           = 0x00020003; // secondary event
    public static final int TERTIARY_EVENT_2            = 0x00040002; // tertiary event

    /**
     * getID and getActionCommand return these copies of the id and command instead of
     * ActionEvent's.
     */
    protected int       eventId         = -1;
    protected String    actionCommand   = null;
    protected long      timestamp       = 0;

    protected HashMap<String, Object> attributes = null;       

    //------------------------------------------------------------------------
    //  constructors
    //------------------------------------------------------------------------
    public HCEvent( Object source, int id, String command )
    {
        super( source, id, command );

        // An id with no group bits, such as 0x00000005, only triggers a warning. The event is
        // still built.
        if( (id & EVENT_GROUP_MASK) == 0 && INSTRUMENT_LEVEL2 )
            System.out.println( "Warning: event id not derived from HC_COMBINED_EVENT_BASE" );

        eventId         = id;
        actionCommand   = command;

        if( INSTRUMENT )
            System.out.println( "new HCEvent: id= 0x" + Integer.toHexString( eventId )
                                                      + " command= " + actionCommand );
    }

    @Override
    public int getID()
    {
        return eventId;
    }

    @Override
    public String getActionCommand()
    {
        return actionCommand;
    }

    public void setTimestamp( long t )
    {
        timestamp = t;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Put key event data in a HashMap.
     *
     * @return The filled-in HashMap.
     */
    public HashMap toMap()
    {
        // Each call replaces attributes with a new map, so a map returned earlier is left as it
        // was. Subclasses call this first and then add their own keys.
        attributes = new HashMap();
        attributes.put("eventId", eventId);
        attributes.put("actionCommand", actionCommand);
        attributes.put("timestamp", timestamp);

        return attributes;
    }
}
