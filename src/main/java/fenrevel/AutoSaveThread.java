package fenrevel;

/**
 * Saves the current view under the auto-save state id once owner.autoSaveDelayMs has passed
 * without a restart(), so a burst of updates leads to one save.
 */
class AutoSaveThread extends Thread {

    SAE_SaveStateEx owner;
    public boolean done = false;
    public boolean running = true;
    private long saveAt;

    public AutoSaveThread(SAE_SaveStateEx owner) {
        this.owner = owner;
        restart();
    }

    /** starts the delay again */
    public synchronized void restart() {
        saveAt = System.currentTimeMillis() + owner.autoSaveDelayMs;
        notifyAll();
    }

    public void run() {
        synchronized (this) {
            long wait;
            while (running && (wait = saveAt - System.currentTimeMillis()) > 0) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // restarts from now on start a new thread
            done = true;
        }
        if (running)
            owner.saveState(owner.autoStateId, owner.initialStateLabel, owner.autoStateDescription,
                            "f", null, -1, "f");
    }
}
