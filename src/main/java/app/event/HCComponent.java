package app.event;

import static fenrevel.Statics.INSTRUMENT;
import static fenrevel.Statics.INSTRUMENT_LEVEL2;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delivers HCEvents to listeners registered per event id. Events are filtered by a global bit mask
 * and a list of disabled ids.
 */
public class HCComponent extends java.awt.Component
{
    //------------------------------------------------------------------------
    //  declarations
    //------------------------------------------------------------------------
    protected static final int DEFAULT_EVENT_MASK = 0x000FFFFF;

    protected int listenerCount                         = 0;
    protected int globalEventMask                       = DEFAULT_EVENT_MASK;
    /**
     * Maps an event id to a map of its listeners, each keyed by itself.
     */
    protected HashMap<Integer, HashMap> listenersByEvent       = null;
    protected ArrayList<Integer> disabledEvents      = null;

    //------------------------------------------------------------------------
    //  public methods
    //------------------------------------------------------------------------
    public HCComponent()
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "HCComponent: created" );

        listenersByEvent = new HashMap<Integer, HashMap>();
        disabledEvents = new ArrayList<Integer>();

        // Widened to long because enableEvents takes a long mask.
        long mask = DEFAULT_EVENT_MASK;

        if( INSTRUMENT )
            System.out.println( "enabling events, mask = 0x" + Integer.toHexString( (int)mask ) );
        enableEvents( mask );
    }

    public void dispatchHCEvent( HCEvent hce )
    {
        // The timestamp is set just before dispatch, so listeners see the time of dispatch rather
        // than the time of construction.
        hce.setTimestamp( System.currentTimeMillis() );
        super.dispatchEvent( hce );
    }

    //------------------------------------------------------------------------
    //  AWTevent methods
    //------------------------------------------------------------------------
    @Override
    protected void processEvent( java.awt.AWTEvent e )
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "HCComponent.processEvent called" );

        // listenerCount counts registrations across all ids. Once any exist, every event reaching
        // here is cast to ActionEvent and goes to processActionEvent instead of the superclass.
        if( listenerCount > 0 )
        {
            if( INSTRUMENT_LEVEL2 )
                System.out.println( "listeners exist, calling processActionEvent..." );

            processActionEvent( (ActionEvent)e );
        }
        //  if there are no listeners, use superclass event processing
        else
        {
            if( INSTRUMENT_LEVEL2 )
                System.out.println( "no listeners, calling super.processEvent..." );

            super.processEvent( e );
        }
    }

    protected void processActionEvent( ActionEvent ae )
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "HCComponent.processActionEvent called" );

        if( INSTRUMENT_LEVEL2 )
            System.out.println( "checking global event mask..." );

        //if the event mask allows it, dispatch the action to all listeners
        int id = ae.getID();

        // The id passes when it shares any bit with the mask. With the default 0x000FFFFF,
        // 0x00010001 passes; a mask of 0 blocks every event.
        if( (id & globalEventMask) != 0 )
        {
            if( INSTRUMENT_LEVEL2 )
                System.out.println( "checking Event Disable List..." );

            //check the disable list to see whether events is blocked
            for( int i = 0;i < disabledEvents.size();i++ )
            {
                // Disabled ids are compared exactly, not by group, so disabling 0x00010000 does
                // not block 0x00010001.
                if( id == disabledEvents.get( i ) )
                {
                    if( INSTRUMENT_LEVEL2 )
                        System.out.println( "Event disabled, skipping processing for id: " + Integer.toHexString( id ) );
                    return;
                }
            }

            //get the Hash Map of listeners for the specified event
            Integer eventIndex = new Integer( id );
            HashMap eventMap = listenersByEvent.get( eventIndex );

            //dispatch the event to all listeners registered for the event
            if( eventMap != null )
            {
                // Listeners are called in HashMap order, which is unspecified and is not
                // registration order. A copy is walked, so a listener may add or remove listeners.
                for( Object el : new ArrayList( eventMap.values() ) )
                {
                    if( INSTRUMENT_LEVEL2 )
                        System.out.println( "found: calling listener's actionPerformed method" );

                    ((HCEventListener)el).actionPerformed( ae );
                }
            }
        }
    }

    //------------------------------------------------------------------------
    //  add / remove listener methods
    //------------------------------------------------------------------------
    public void addHCEventListener( HCEventListener l, int id )
    {
        if( INSTRUMENT )
        {
            System.out.println( "addHCEventListener: adding listener for event id = " + Integer.toHexString( id ) );
        }

        Integer eventIndex = new Integer( id );

        //check to see if the event exists yet, and if not create an entry
        if( !listenersByEvent.containsKey( eventIndex ) )
        {
            HashMap eventMap = new HashMap<HCEventListener, HCEventListener>();
            listenersByEvent.put( eventIndex, eventMap );
        }

        //put the listener in the Hash map for the given event; one added again is counted once
        if( listenersByEvent.get( eventIndex ).put( l, l ) == null )
            listenerCount++;

        if( INSTRUMENT_LEVEL2 )
            System.out.println( "num listeners incremented to: " + listenerCount );
    }


    public void removeHCEventListener( HCEventListener l, int id )
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "removeHCEventListener: called" );

        //get the map of listeners for the given event and remove the listener from it
        Integer eventIndex = new Integer( id );
        // The id must already have been registered through addHCEventListener; otherwise eventMap
        // is null here.
        HashMap eventMap = listenersByEvent.get( eventIndex );

        // The count drops only when an entry was actually removed.
        if( eventMap.remove( l ) != null )
        {
            listenerCount--;

            if( INSTRUMENT_LEVEL2 )
                System.out.println( "num listeners decremented to: " + listenerCount );
        }
    }


    //------------------------------------------------------------------------
    //  set/unset event mask methods
    //------------------------------------------------------------------------
    public void setGlobalEventMask( int mask )
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "setGlobalEventMask: _globalListenEventMask = " + Integer.toHexString( mask ) );

        globalEventMask = mask;
    }

    public void disableEvent( int id )
    {
        // Each call appends, so an id disabled twice stays in the list until it is enabled twice.
        disabledEvents.add( id );
    }

    public void enableEvent( int id )
    {
        // The cast selects remove(Object), which deletes the first matching id rather than the
        // element at index id.
        disabledEvents.remove( (Integer)id );
    }

}
