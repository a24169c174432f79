package fenrevel;

import java.util.Enumeration;

class StateRestoreThread extends Thread {
    String stateName;
    SAE_SaveState saveState;
    boolean stopRequested = false;
    boolean wasRestoring;

    /**
     * Restore is switched off while this thread waits, and the earlier flag is put back only when
     * run() reaches its end. An early return on stopRequested leaves it false.
     */
    public StateRestoreThread(String s, SAE_SaveState state) {
        stateName = s;
        saveState = state;
        wasRestoring = saveState.restoring;
        saveState.restoring = false;
    }

    public void run() {
        int i;
        Object[] o;
        HoneycombLoader fa;
        boolean notDone = false;
        // Polls up to 100 times at 250 ms (about 25 s) for the FieldApplet to appear. If it never
        // does, fa stays null and the wait below still runs.
        for (i = 0; i < 100; ++i) {
            try {
                saveState.getApplets();
            } catch (Exception e) {
                // ignore exceptions here; if the saveState fails we won't find
                // the FieldApplet and exit anyway.
            }
            if (saveState.applets.get("FieldApplet") != null) break;
            try {
                sleep(250);
            } catch (InterruptedException ie) {
                // check stopRequested on exit
            }
            if (stopRequested) return;
        }
        System.out.println("FieldApplet started, num applets: " + 
                           saveState.applets.size());
        fa = (HoneycombLoader)saveState.applets.get("FieldApplet");
        o = new Object[1];
        o[0] = "start_state";
        if (fa != null) {
            fa.setState(o);
        }
        // Waits up to 100 rounds of one second for every applet to report started, then applies
        // the state anyway.
        for (i = 0; i < 100; ++i) {
            if (stopRequested) return;
            notDone = false;
            try {
                saveState.getApplets();
            } catch (Exception e) {
                // ignore exceptions here
            }
            Enumeration dex;
            dex = saveState.applets.keys();
            System.out.println("testing all loaded applets for start done flag:");
            while (dex.hasMoreElements()) {
                HoneycombLoader ml = 
                    (HoneycombLoader)saveState.applets.get(dex.nextElement());
                if (!ml.started()) {
                    System.out.println("applet: " + ml.getName() + " start not done");
                    notDone = true;
                } else {
                    System.out.println("applet: " + ml.getName() + " started");
                }
            }
            System.out.println("");
            if (!notDone) break;
            System.out.println("some applets not started: waiting...");
            System.out.println("");
            try {
                sleep(1000);
            } catch (InterruptedException ie) {
                // check stopRequested on exit
            }
        }
        if (stopRequested) return;

        // The state is applied only while the applet is still running.
        if (saveState.applet.running) {
            saveState.applying = true;
            saveState.applyState(stateName);
            saveState.applying = false;
        }
        saveState.restoring = wasRestoring;
    }
}
