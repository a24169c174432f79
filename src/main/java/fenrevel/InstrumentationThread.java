/*
 * Background timer that records a start time and then sleeps one second at a time while the applet
 * reports it is running, logging its start and exit when level-two instrumentation is on.
 */
package fenrevel;

import java.applet.Applet;
import java.util.Date;

/**
 * Sleeps in one second steps while the applet is running; can be exited
 * early by setting stopped or by interrupting the thread.
 */
class InstrumentationThread extends Thread {
    SupportApplet applet;
    boolean stopped = false;
    Date startTime;
    private boolean logged = false;
    private double lastReported = 0.0;

    /**
     * Requires the applet to be a SupportApplet; any other Applet fails this cast.
     */
    public InstrumentationThread(Applet a) {
        applet = (SupportApplet)a;
    }

    public void run() {
        Date now;
        double elapsed;
        
        startTime = new Date();
        if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("starting InstrumentationThread: " + startTime.toGMTString());
        
        while (applet.isRunning() && !stopped) {
            try {
                sleep (1000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop after the current pass instead of being ignored.
                stopped = true;
                if (Statics.INSTRUMENT_LEVEL2)
                    System.out.println("timerThread interrupted...");
            }
            now = new Date();
            elapsed = elapsedSeconds(now);
            if (elapsed > lastReported + 10 && logged) {
                lastReported = elapsed;
                if (Statics.INSTRUMENT_LEVEL2)
                    System.out.println("elapsed time: " + elapsed + " seconds "
                                       + applet.getID() );
            }
        }
        if (Statics.INSTRUMENT_LEVEL2)
            System.out.println("timerThread exiting");
    }

    /**
     * Milliseconds since run began, converted to seconds; for example 2500 ms gives 2.5. Requires
     * run to have set startTime first.
     */
    public double elapsedSeconds(Date endTime) {
        return ((double)(endTime.getTime() - startTime.getTime()) / 1000.0);
    }
}
