package fenrevel;

import java.util.Enumeration;

class InitialStateThread extends Thread {
    String stateName;
    SAE_SaveStateEx saveState;
    public boolean running = true;

    /**
     * Applies the initial state once the FieldApplet and every registered applet of the group have
     * started; clearing running stops the wait.
     */
    public InitialStateThread(String stateName, SAE_SaveStateEx saveState) {
        this.stateName = stateName;
        this.saveState = saveState;
    }

    public void run() {
        int i;
        Object[] args;
        String fa = saveState.applet.getFieldAppletID();
        boolean notDone = false;
        // Polls up to 100 times at 250 ms (about 25 s) for the FieldApplet to appear among the
        // group's applets. If it never does, the wait below still runs.
        for (i = 0; i < 100; ++i) {
            try {
                saveState.getApplets();
            } catch (Exception e) {
                // ignore exceptions here; if the saveState fails we won't find
                // the FieldApplet and exit anyway.
            }
            if (fa == null || saveState.groupApplets.get(fa) != null) break;
            try {
                sleep(250);
            } catch (InterruptedException ie) {
                // check running on exit
            }
            if (!running) return;
        }
        System.out.println("FieldApplet started, num applets: " + 
                           saveState.groupApplets.size());
        args = new Object[1];
        args[0] = "initial_state";
        if (fa != null && saveState.groupApplets.get(fa) != null) {
            saveState.applet.js_setAppletState(fa, args);
        }
        // Waits up to 100 rounds of one second for every applet to report started, then applies
        // the state anyway.
        for (i = 0; i < 100; ++i) {
            if (!running) return;
            notDone = false;
            try {
                saveState.getApplets();
            } catch (Exception e) {
                // ignore exceptions here
            }
            Enumeration appletNames;
            appletNames = saveState.groupApplets.keys();
            System.out.println("testing all loaded applets for start done flag:");
            while (appletNames.hasMoreElements()) {
                String appletName = (String)appletNames.nextElement();
                if (!saveState.applet.js_appletStarted(appletName)) {
                    System.out.println("applet: " + appletName + " start not done");
                    notDone = true;
                } else {
                    System.out.println("applet: " + appletName + " started");
                }
            }
            System.out.println("");
            if (!notDone) break;
            System.out.println("some applets not started: waiting...");
            System.out.println("");
            try {
                sleep(1000);
            } catch (InterruptedException ie) {
                // check running on exit
            }
        }
        if (!running) return;

        // The state is applied only while the applet is still running.
        if (saveState.applet.running) {
            saveState.applyingInitialState = true;
            saveState.applyState(stateName);
            saveState.applyingInitialState = false;
        }
    }
}
