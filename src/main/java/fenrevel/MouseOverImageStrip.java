package fenrevel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

/**
 * The pictures shown by the mouse-over image tag. An ImageLoaderThread loads them and copies their
 * pixels into strips stripWidth wide and stripHeight tall; an ImageSlot tells where each one lies.
 * Until a picture is loaded the "loading" filler stands for it, and the "failure" filler for one
 * that could not be loaded.
 */
public class MouseOverImageStrip {

    ImageStripHost host;
    MediaTracker tracker;
    // The tracker id of the batch being loaded.
    int imageId;
    String loadingSource, failureSource;
    Image loadingImage, failureImage;
    Dimension loadingSize, failureSize;
    FastVector strips = new FastVector(4, 4);
    FastVector slots = new FastVector(100, 100);
    FastVector sourceNames = new FastVector(100, 100);
    int stripWidth, stripHeight;
    boolean finished = false;
    // Slots below this index have been through the loader, so one without a size there failed.
    int settled = 0;
    ImageLoaderThread loaderThread;

    /**
     * The host loads the pictures into tracker under ids from firstImageId on. The filler sources
     * may be null, and a plain filler is drawn instead.
     */
    public MouseOverImageStrip(ImageStripHost host, MediaTracker tracker, int firstImageId,
                               int stripWidth, int stripHeight,
                               String loadingSource, String failureSource) {
        this.host = host;
        this.tracker = tracker;
        this.imageId = firstImageId;
        this.stripWidth = stripWidth;
        this.stripHeight = stripHeight;
        this.loadingSource = loadingSource;
        this.failureSource = failureSource;
        strips.addElement(new int[stripWidth * stripHeight]);
    }

    /**
     * Starts loading the given picture sources after those already added. The index of a picture
     * is its position among all sources added.
     */
    public synchronized void loadImages(FastVector sources) {
        for (int i = 0; i < sources.size(); i++) {
            sourceNames.addElement(sources.elementAt(i));
        }
        finished = false;
        loaderThread = new ImageLoaderThread(this, sourceNames, loadingImage == null);
        loaderThread.start();
    }

    /**
     * The index of the picture from source. A source not seen before is added, and the pictures
     * waiting are loaded once the loader has settled those it took.
     */
    public synchronized int indexOf(String source) {
        if (!sourceNames.contains(source)) {
            sourceNames.addElement(source);
        }
        if (slots.size() < sourceNames.size() && (loaderThread == null || settled == loaderThread.count)) {
            loadImages(new FastVector());
        }
        return sourceNames.indexOf(source);
    }

    /**
     * The size of picture index, no wider than the strip, or null when there is no such picture.
     */
    public Dimension getImageSize(int index) {
        ImageSlot slot = slotAt(index);
        if (slot == null) {
            return null;
        }
        if (slot.size != null) {
            return new Dimension(Math.min(slot.size.width, stripWidth), slot.size.height);
        }
        return (index < settled) ? failureSize : loadingSize;
    }

    /**
     * Draws picture index, or the filler standing for it, at the upper left of target.
     */
    public void renderImage(Image target, int index) {
        ImageSlot slot = slotAt(index);
        Dimension size = getImageSize(index);
        if (slot == null || size == null) {
            return;
        }
        Graphics g = target.getGraphics();
        // Cleared to transparent: the box's colour shows behind the picture's transparent parts.
        ((Graphics2D) g).setBackground(new Color(0, true));
        g.clearRect(0, 0, size.width, size.height);
        if (slot.size != null) {
            BufferedImage picture = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            picture.setRGB(0, 0, size.width, size.height, (int[]) strips.elementAt(slot.strip),
                    slot.top * stripWidth, stripWidth);
            g.drawImage(picture, 0, 0, null);
        } else {
            g.drawImage((index < settled) ? failureImage : loadingImage, 0, 0, null);
        }
        g.dispose();
    }

    /**
     * The slot of picture index; a picture not yet reached by the loader gets an empty one. Null
     * when index is out of range.
     */
    private ImageSlot slotAt(int index) {
        if (index < 0 || index >= sourceNames.size()) {
            return null;
        }
        return (index < slots.size()) ? (ImageSlot) slots.elementAt(index) : new ImageSlot();
    }

    /**
     * A filler picture: a box with the label, red edged for a failure.
     */
    Image createFiller(boolean failure, String label) {
        BufferedImage filler = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = filler.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 60, 20);
        g.setColor(failure ? Color.red : Color.gray);
        g.drawRect(0, 0, 59, 19);
        g.drawString(label, 4, 14);
        g.dispose();
        return filler;
    }

    /**
     * Called by the loader after each batch: the pictures so far are settled, and the host
     * repaints to show them.
     */
    void updateDisplay() {
        settled = slots.size();
        host.repaint();
    }

    public void dispose() {
        if (loaderThread != null) {
            loaderThread.stopped = true;
            loaderThread.interrupt();
        }
        strips.removeAllElements();
        slots.removeAllElements();
        sourceNames.removeAllElements();
    }
}
