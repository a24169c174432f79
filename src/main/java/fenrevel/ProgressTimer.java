package fenrevel;

/**
 * The loader's progress bar thread: advances the loader's progress and repaints it
 * about twenty times a second until done is set.
 */
class ProgressTimer extends Thread {
    HoneycombLoader loader;
    volatile boolean done = false;

    public ProgressTimer(HoneycombLoader loader) {
        this.loader = loader;
    }

    public void run() {
        while (!done) {
            loader.updateStatus();
            loader.repaint();
            try {
                sleep(50);
            } catch (InterruptedException e) {
                done = true;
            }
        }
    }
}
