/*
 * Turns AWT action callbacks into HCEvent callbacks: actionPerformed optionally logs the event's
 * source and command, then casts the event to HCEvent and passes it to the subclass's
 * eventCallback.
 */
package app.event;

import static fenrevel.Statics.INSTRUMENT_LEVEL2;

import java.awt.event.ActionEvent;

/**
 * Listener that forwards received events to eventCallback as HCEvents.
 */
public abstract class HCEventListener
    implements java.awt.event.ActionListener
{
    protected int listenerId    = 0;


    @Override
    public void actionPerformed( ActionEvent event )
    {
        if( INSTRUMENT_LEVEL2 )
            System.out.println( "HCEventListener: actionPerformed method called" );

        Object source = event.getSource();

        if( INSTRUMENT_LEVEL2 )
            System.out.println( "HCEventListener: event source = " + source +
                                                " command = " + event.getActionCommand() );


        if( INSTRUMENT_LEVEL2 )
            System.out.println( "making call to eventCallback method..." );

        // Any ActionEvent that is not an HCEvent makes this cast throw ClassCastException before
        // eventCallback runs.
        eventCallback( (HCEvent)event );
    }


    public abstract void eventCallback( HCEvent event );

}
