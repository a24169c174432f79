package app.event;

import static fenrevel.Statics.INSTRUMENT;

import java.util.HashMap;

/**
 * This ActionEvent indicates that a filter has changed.
 */
public class ChangeFilterEvent extends HCEvent
{
    /** The action command indicating that a filter has changed. */
    public final static String CHANGE_FILTER_COMMAND = "CHANGE_FILTER";

    /** The name of the filter involved. */
    private String filterName;

    /**
     * Instantiates a new ActionEvent with identifiers and an action command.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     */
    public ChangeFilterEvent( Object source, int id, String command )
    {
        // filterName stays null with this form until setFilterName runs.
        super( source, id, command  );
        if (INSTRUMENT) System.out.println("new ChangeFilterEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand());
    }

    /**
     * Instantiates a new ActionEvent with identifiers, an action command,
     * and the name of filter that has been set.
     * @param source The object firing the event.
     * @param id The type of the event.
     * @param command A string describing the event.
     * @param filterName The name of the filter that has been set.
     */
    public ChangeFilterEvent(Object source, int id, String command, String filterName)
    {
        super(source, id, command);
        this.filterName = filterName;
        if (INSTRUMENT) System.out.println("new ChangeFilterEvent: id= 0x"
            + Integer.toHexString(super.getID()) + " command= "
            + super.getActionCommand() + "filterName= "
            + filterName);
    }

    /**
     * Sets the name of the filter that has been set.
     * @param filterName The name of the filter that has been set.
     */
    public void setFilterName(String filterName)
    {
        this.filterName = filterName;
    }

    /** Returns the name of the filter that has been set. */
    public String getFilterName()
    {
        return filterName;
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
        // A null filter name is stored as a null value. HashMap allows this, so the key is present
        // either way.
        attributes.put("filterName", filterName);

        return attributes;
    }
}
