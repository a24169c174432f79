/*
 * Checks that MouseOverImageStrip packs pictures into strips and renders each back at its own
 * size. Host stands in for the applet: it turns "WxHxRGB" sources into one-colour images, adds
 * every image to its own MediaTracker under the given id, and ignores status messages and
 * repaints. The test loads four sources, one of them undecodable, and waits for the strip's
 * finished flag. It then checks the number of strips, each size and two rendered pixels.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class MouseOverImageStripTest {

    /** Loads "W x H x RGB" sources as one-colour pictures; any other source fails to decode. */
    static class Host extends FieldApplet {
        MediaTracker tracker = new MediaTracker(this);

        @Override
        public Image loadImage(String source, int trackerId, boolean cache) {
            // "5x40xff0000" gives three parts: width 5, height 40 and hex colour ff0000. "broken"
            // gives one part and goes to the else branch.
            String[] p = source.split("x");
            Image img;
            if (p.length == 3) {
                int w = Integer.parseInt(p[0]), h = Integer.parseInt(p[1]);
                int[] pixels = new int[w * h];
                // The alpha bits are forced to opaque, since the hex colour carries only RGB.
                Arrays.fill(pixels, 0xff000000 | Integer.parseInt(p[2], 16));
                img = createImage(new MemoryImageSource(w, h, pixels, 0, w));
            } else {
                // The toolkit decodes asynchronously, so the failure shows up through the
                // MediaTracker rather than as an exception here.
                img = Toolkit.getDefaultToolkit().createImage(new byte[]{1, 2, 3});
            }
            tracker.addImage(img, trackerId);
            return img;
        }

        @Override
        public void setStatusMessage(String key, String message) {
        }

        @Override
        public void repaint() {
        }
    }

    @Test
    public void picturesArePackedIntoStripsAndRenderedBack() throws Exception {
        Host host = new Host();
        MouseOverImageStrip strip = new MouseOverImageStrip(host, host.tracker, 10, 6, 64, null, null);
        FastVector sources = new FastVector(4, 4);
        for (String s : new String[]{"5x40xff0000", "8x30x00ff00", "broken", "4x20x0000ff"}) sources.addElement(s);
        strip.loadImages(sources);
        // Waits at most 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !strip.finished; i++) Thread.sleep(50);
        assertTrue(strip.finished);

        // The second picture does not fit under the first and starts a new strip; the fourth fits under it.
        assertEquals(2, strip.strips.size());
        assertEquals(new Dimension(5, 40), strip.getImageSize(0));
        assertEquals(new Dimension(6, 30), strip.getImageSize(1)); // clipped to the strip width
        assertEquals(strip.failureSize, strip.getImageSize(2));
        assertEquals(new Dimension(4, 20), strip.getImageSize(3));
        // Index 4 lies past the four sources, so no size exists for it.
        assertNull(strip.getImageSize(4));

        // Each check reads the bottom-right pixel of the picture's size: 5,29 for the 6 by 30
        // picture and 3,19 for the 4 by 20 one. A wrong offset into the strip would find another
        // colour or the target's initial black.
        BufferedImage target = new BufferedImage(10, 50, BufferedImage.TYPE_INT_RGB);
        strip.renderImage(target, 1);
        assertEquals(0x00ff00, target.getRGB(5, 29) & 0xffffff);
        strip.renderImage(target, 3);
        assertEquals(0x0000ff, target.getRGB(3, 19) & 0xffffff);
    }
}
