/*
 * Background loader that fetches image URLs in batches of twenty through the host and the strip's
 * MediaTracker, then copies each finished image's pixels into int-array strips owned by a
 * MouseOverImageStrip. Images are stacked top to bottom in the current strip, and a new strip is
 * appended when the next image would overflow its height. Each image gets an ImageSlot recording
 * strip, top row and size, and the decoded Image is released once copied. Every batch uses a fresh
 * tracker ID, and setting stopped ends the loop at the next check, after which the strip is marked
 * finished.
 */
package fenrevel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;

/**
 *  Loads images a batch at a time and copies their pixels into image strips.
 */
class ImageLoaderThread extends Thread {

    MouseOverImageStrip imageStrip;
    /**
     * Also the length of images, which is reused for every batch, with index 0 holding the batch's
     * first image.
     */
    static final int BATCH_SIZE = 20;
    Image[] images;
    FastVector sources;
    /**
     * Total number of URLs; the loop ends once baseIndex reaches it.
     */
    int count;
    /**
     * When true, run first prepares the loading and failure placeholder images and records their
     * sizes.
     */
    private boolean fillerMode;
    /**
     * Checked before each wait and before each image of a batch; when true the run loop exits, and
     * the strip is still marked finished.
     */
    boolean stopped = false;
 
    public ImageLoaderThread(MouseOverImageStrip imageStrip, FastVector urls, boolean fillerMode) {
        this.imageStrip = imageStrip;
        count = urls.size();
        images = new Image[BATCH_SIZE];
        this.sources = urls;
        this.fillerMode = fillerMode;
    }

    public void run() {
    
        if (Statics.INSTRUMENT) System.out.println("image loader start");

        int baseIndex = 0;           // Index of first image in current batch (No. of loaded images)
        int localIndex = 0;          // Index into current batch
        int ySize = 0;               // Current strip Y position
        int strip[];                 // Current strip

        imageStrip.host.setStatusMessage("ISH", "Loading Images...");

        // Placeholders are loaded under the current tracker ID, which the post-increment in the
        // wait then uses up, so the first batch gets a different ID.
        if (fillerMode) {
            if (Statics.INSTRUMENT) System.out.println("start = true; get filler images");
            if (imageStrip.loadingSource != null) {
                imageStrip.loadingImage = imageStrip.host.loadImage(imageStrip.loadingSource, imageStrip.imageId, true);
            }
            if (imageStrip.failureSource != null) {
                imageStrip.failureImage = imageStrip.host.loadImage(imageStrip.failureSource, imageStrip.imageId, true);
            }
            if (imageStrip.loadingSource != null || imageStrip.failureSource != null) {
                // Wait until both filler images are loaded
                try {
                    imageStrip.tracker.waitForID(imageStrip.imageId++, 5000);
                } catch (InterruptedException e) { }
                // The placeholders are dropped from the tracker after the wait; the Image objects
                // themselves stay on the strip.
                if (imageStrip.loadingImage != null) imageStrip.tracker.removeImage(imageStrip.loadingImage);
                if (imageStrip.failureImage != null) imageStrip.tracker.removeImage(imageStrip.failureImage);
            }
            // A width or height of -1 means the size is unknown, which is treated like a failed
            // load and replaced by a filler from createFiller.
            if (imageStrip.loadingImage == null
              || imageStrip.loadingImage.getWidth(null) == -1
              || imageStrip.loadingImage.getHeight(null) == -1) {
                imageStrip.loadingImage = imageStrip.createFiller(false, "loading");
            }
            if (imageStrip.failureImage == null 
              || imageStrip.failureImage.getWidth(null) == -1
              || imageStrip.failureImage.getHeight(null) == -1) {
                imageStrip.failureImage = imageStrip.createFiller(true, "failure"); 
            }
            // Both sizes are read after any replacement, so they always come from an image that is
            // present.
            imageStrip.loadingSize = new Dimension(imageStrip.loadingImage.getWidth(null), imageStrip.loadingImage.getHeight(null));
            imageStrip.failureSize = new Dimension(imageStrip.failureImage.getWidth(null), imageStrip.failureImage.getHeight(null));
        }

        // Get strip and strip location for the first strip
        strip = (int [])imageStrip.strips.elementAt(imageStrip.strips.size() - 1);
        // Requires strips to hold at least one strip; loading continues in the last one.
        short currentStrip = (short)(imageStrip.strips.size() - 1);
        // When slots already exist, numbering continues after them and ySize continues below the
        // last slot; for example a last slot with top 120 and height 40 gives ySize 160.
        if (imageStrip.slots.size() > 0) {
            baseIndex = imageStrip.slots.size();
            ImageSlot s = (ImageSlot)imageStrip.slots.elementAt(baseIndex - 1);
            ySize = s.top + s.size.height;
        }

        loadBatch(baseIndex);
        while (true) {

            boolean gotBatch = false;
            Dimension imgSize;

            imageStrip.host.setStatusMessage("ISH", "Loading Images...");
            try {
                if (stopped) {
                    break;
                }
                // Waits at most 5 seconds per pass; a timeout is not treated as an error, and the
                // outer loop simply waits again until checkID reports the batch complete.
                boolean allDone = imageStrip.tracker.waitForID(imageStrip.imageId, 5000);
                if (!allDone) {
                    int status = imageStrip.tracker.statusID(imageStrip.imageId, true);
                    if (Statics.INSTRUMENT) {
                        System.out.println("image load status:" + status + " (1=loading, 2=aborted, 4=error, 8=done)");
                        if ((status & MediaTracker.ERRORED) > 0) {
                            Object[] objErrors = imageStrip.tracker.getErrorsID(imageStrip.imageId);
                            System.out.print("errors: ");
                            for (int i = 0; i < objErrors.length; i++) {
                                System.err.print(objErrors[i] + ", ");
                            }
                            System.out.print("\n");
                        }
                    }
                }
                // MediaTracker.checkID counts errored and aborted images as finished, so a batch
                // containing broken URLs still completes and those images are handled by the size
                // check below.
                gotBatch = imageStrip.tracker.checkID(imageStrip.imageId, true);
                if (gotBatch) {
                    // localIndex advances only inside the branches, so every path increments it;
                    // the loop also stops at count for a short final batch, so 45 URLs give
                    // batches of 20, 20 and 5.
                    for (; localIndex < BATCH_SIZE && baseIndex + localIndex < count; ) {
                        if (stopped) break;
                        imgSize = new Dimension(images[localIndex].getWidth(null), images[localIndex].getHeight(null));
                        if (imgSize.width != -1
                          && imgSize.height != -1) {

                            // Allocate a new strip if needed
                            if (imgSize.height + ySize > imageStrip.stripHeight) {
                                // Save the image strip and start a new one
                                strip = new int[imageStrip.stripWidth*imageStrip.stripHeight];
                                // Example: with stripHeight 200 and ySize 170, a 40-pixel-high
                                // image gives 210 > 200, so it starts a new strip at row 0 and
                                // currentStrip advances.
                                imageStrip.strips.addElement(strip);
                                currentStrip++;
                                ySize = 0;
                            }

                            // Transfer the pixels to the image strip
                            try {
                                if (Statics.INSTRUMENT) {
                                    System.out.println("add img: "+baseIndex+"+"+localIndex+"="+(baseIndex+localIndex)
                                       +", "+currentStrip+", ("+imgSize.width+","+imgSize.height+"),"+ySize
                                       +", "+imageStrip.sourceNames.elementAt(baseIndex+localIndex));
                                }
                                // A failed pixel grab is only logged; the slot is still placed as
                                // if the copy had succeeded.
                                if (!grabPixels(images[localIndex], ySize, imgSize, strip)) {
                                    System.err.println("Image error: error in image '"
                                        + imageStrip.sourceNames.elementAt(baseIndex+localIndex) + "'");
                                }

                                ImageSlot s;
                                s = (ImageSlot)imageStrip.slots.elementAt(baseIndex + localIndex);
                                // The slot at overall index baseIndex+localIndex was added by
                                // loadBatch; setPlacement records the strip, top row and size
                                // where its pixels now live.
                                s.setPlacement(currentStrip, ySize, imgSize);
                                ySize += imgSize.height;

                                imageStrip.tracker.removeImage(images[localIndex]);  // Free the original
                                images[localIndex].flush();                      // Since only the strips are kept

                                images[localIndex] = null;
                                ++localIndex;

                            } catch (Exception e1) {
                                System.err.println("Image load error: can't load '"
                                + imageStrip.sourceNames.elementAt(baseIndex+localIndex) + "'");
                                // Release the image if it is still held, then move on so the rest
                                // of the batch can finish.
                                if (images[localIndex] != null) {
                                    imageStrip.tracker.removeImage(images[localIndex]);
                                    images[localIndex].flush();
                                }
                                images[localIndex] = null;
                                ++localIndex;
                            }
                        } else {
                            // Image size unavailable: loading failed
                            System.err.println("Image load error: can't load '"
                            + imageStrip.sourceNames.elementAt(baseIndex+localIndex) + "'");
                            // Failed images keep their slot, but no placement is recorded for it.
                            imageStrip.tracker.removeImage(images[localIndex]);
                            images[localIndex].flush();
                            images[localIndex] = null;
                            ++localIndex;
                        }
                    }
                    if (!stopped) {
                        // With the batch's Image objects flushed, finalization and collection run
                        // before the display update and the next batch request.
                        System.runFinalization();
                        System.gc();

                        imageStrip.updateDisplay();

                        baseIndex += localIndex;
                        // Progress is logged when the loaded total is a multiple of 100 or when
                        // all images are done.
                        if (baseIndex % 100 == 0 || baseIndex >= count) {
                            System.out.println("imgs loaded: "+baseIndex);
                        }
                        if (baseIndex < count) {
                            loadBatch(baseIndex);
                        } else {
                            break;    // No more images to load -- we're done
                        }
                        // Reset so the next batch starts at its own first image.
                        localIndex = 0;
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted wait is retried; only stopped or completion ends the loop.
                System.out.println("interrupt");
                continue;
            }
        }
        // Set whether loading completed or was stopped, and the status message is cleared in both
        // cases.
        imageStrip.finished = true;
        imageStrip.host.setStatusMessage("ISH", null);

        System.out.println("image loader done");
    }

    /**
     * Copies the image into the strip starting at the given row, using the strip width as the scan
     * width, so the image fills columns 0 to imgWidth-1 of rows row to row+height-1; wider images
     * are clipped to the strip width. For example, row 30 with stripWidth 100 starts writing at
     * offset 3000. Returns false when the grab fails or is interrupted.
     */
    private boolean grabPixels(Image img, int row, Dimension imgSize, int[] strip) {
        int imgWidth = imgSize.width;
        if (imgWidth > imageStrip.stripWidth) {
            imgWidth = imageStrip.stripWidth;
        }

        PixelGrabber pg = new PixelGrabber(img, 0, 0, imgWidth, imgSize.height,
                    strip, row*imageStrip.stripWidth, imageStrip.stripWidth);
        boolean result = false;
        try {
            result = pg.grabPixels();
        } catch (InterruptedException e) {
        }
        return result;
    }

    // start loading the next batch of images and add a slot for each
    private void loadBatch(int baseIndex) {
        // Each batch gets a new tracker ID so waitForID and checkID see only this batch's images;
        // slots are appended in the same order as sources.
        ++imageStrip.imageId;
        for (int i = 0; i < BATCH_SIZE && baseIndex + i < count; ++i) {
            images[i] = imageStrip.host.loadImage((String)sources.elementAt(baseIndex+i), imageStrip.imageId, false);
            imageStrip.slots.addElement(new ImageSlot());
        }
    }
}
