package fenrevel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 *  Loads images a batch at a time and copies their pixels into image strips.
 */
class ImageLoaderThread extends Thread {

    MouseOverImageStrip loader;
    /**
     * Images are requested and tracked 20 at a time. The images array holds one batch and is
     * reused for each.
     */
    static final int BATCH_SIZE = 20;
    Image[] images;
    FastVector sources;
    int count;
    private boolean fillerMode;
    boolean stopped = false;
 
    public ImageLoaderThread(MouseOverImageStrip hsp, FastVector urls, boolean fillerMode) {
        loader = hsp;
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

        loader.host.setStatusMessage("ISH", "Loading Images...");

        if (fillerMode) {
            if (Statics.INSTRUMENT) System.out.println("start = true; get filler images");
            if (loader.loadingSource != null) {
                loader.loadingImage = loader.host.loadImage(loader.loadingSource, loader.imageId, true);
            }
            if (loader.failureSource != null) {
                loader.failureImage = loader.host.loadImage(loader.failureSource, loader.imageId, true);
            }
            if (loader.loadingSource != null || loader.failureSource != null) {
                // Wait until both filler images are loaded
                try {
                    // Fillers wait at most 5 s under the current id. The id is then advanced so
                    // later batches never share it.
                    loader.tracker.waitForID(loader.imageId++, 5000);
                } catch (InterruptedException e) { }
                if (loader.loadingImage != null) loader.tracker.removeImage(loader.loadingImage);
                if (loader.failureImage != null) loader.tracker.removeImage(loader.failureImage);
            }
            // A width or height of -1 means the size is still unknown, so a generated filler
            // replaces the image.
            if (loader.loadingImage == null
              || loader.loadingImage.getWidth(null) == -1
              || loader.loadingImage.getHeight(null) == -1) {
                loader.loadingImage = loader.createFiller(false, "loading");
            }
            if (loader.failureImage == null 
              || loader.failureImage.getWidth(null) == -1
              || loader.failureImage.getHeight(null) == -1) {
                loader.failureImage = loader.createFiller(true, "failure"); 
            }
            loader.loadingSize = new Dimension(loader.loadingImage.getWidth(null), loader.loadingImage.getHeight(null));
            loader.failureSize = new Dimension(loader.failureImage.getWidth(null), loader.failureImage.getHeight(null));
        }

        // Get strip and strip location for the first strip
        strip = (int [])loader.strips.elementAt(loader.strips.size() - 1);
        short currentStrip = (short)(loader.strips.size() - 1);
        if (loader.slots.size() > 0) {
            baseIndex = loader.slots.size();
            ImageSlot s = (ImageSlot)loader.slots.elementAt(baseIndex - 1);
            ySize = s.top + s.size.height;
        }

        loadBatch(baseIndex);
        while (true) {

            boolean gotBatch = false;
            Dimension imgSize;

            loader.host.setStatusMessage("ISH", "Loading Images...");
            try {
                if (stopped) {
                    break;
                }
                // A 5 s timeout is not fatal. checkID below decides whether the batch is ready,
                // and if it is not the loop waits again.
                boolean allDone = loader.tracker.waitForID(loader.imageId, 5000);
                if (!allDone) {
                    int status = loader.tracker.statusID(loader.imageId, true);
                    if (Statics.INSTRUMENT) {
                        System.out.println("image load status:" + status + " (1=loading, 2=aborted, 4=error, 8=done)");
                        if ((status & 4) > 0) {
                            Object[] objErrors = loader.tracker.getErrorsID(loader.imageId);
                            System.out.print("errors: ");
                            for (int i = 0; i < objErrors.length; i++) {
                                System.err.print(objErrors[i] + ", ");
                            }
                            System.out.print("\n");
                        }
                    }
                }
                gotBatch = loader.tracker.checkID(loader.imageId, true);
                if (gotBatch) {
                    // Every image, placed or failed, advances localIndex so it stays aligned with
                    // the slot that loadBatch added for it.
                    for (; localIndex < BATCH_SIZE && baseIndex + localIndex < count; ) {
                        if (stopped) break;
                        imgSize = new Dimension(images[localIndex].getWidth(null), images[localIndex].getHeight(null));
                        if (imgSize.width != -1
                          && imgSize.height != -1) {

                            // Allocate a new strip if needed
                            if (imgSize.height + ySize > loader.stripHeight) {
                                // Save the image strip and start a new one
                                strip = new int[loader.stripWidth*loader.stripHeight];
                                loader.strips.addElement(strip);
                                currentStrip++;
                                ySize = 0;
                            }

                            // Transfer the pixels to the image strip
                            try {
                                if (Statics.INSTRUMENT) {
                                    System.out.println("add img: "+baseIndex+"+"+localIndex+"="+(baseIndex+localIndex)
                                       +", "+currentStrip+", ("+imgSize.width+","+imgSize.height+"),"+ySize
                                       +", "+loader.sourceNames.elementAt(baseIndex+localIndex));
                                }
                                if (!grabPixels(images[localIndex], ySize, imgSize, strip)) {
                                    System.err.println("Image error: error in image '"
                                        + loader.sourceNames.elementAt(baseIndex+localIndex) + "'");
                                }

                                ImageSlot s;
                                s = (ImageSlot)loader.slots.elementAt(baseIndex + localIndex);
                                s.setPlacement(currentStrip, ySize, imgSize);
                                ySize += imgSize.height;

                                // Only the strip pixels are kept, so the source image is dropped
                                // from the tracker and flushed.
                                loader.tracker.removeImage(images[localIndex]);  // Free the original
                                images[localIndex].flush();                      // Since only the strips are kept

                                images[localIndex] = null;
                                ++localIndex;

                            } catch (Exception e1) {
                                System.err.println("Image load error: can't load '"
                                + loader.sourceNames.elementAt(baseIndex+localIndex) + "'");
                                if (images[localIndex] != null) {
                                    loader.tracker.removeImage(images[localIndex]);
                                    images[localIndex].flush();
                                }
                                images[localIndex] = null;
                                ++localIndex;
                            }
                        } else {
                            // Image size unavailable: loading failed
                            System.err.println("Image load error: can't load '"
                            + loader.sourceNames.elementAt(baseIndex+localIndex) + "'");
                            loader.tracker.removeImage(images[localIndex]);
                            images[localIndex].flush();
                            images[localIndex] = null;
                            ++localIndex;
                        }
                    }
                    if (!stopped) {
                        System.runFinalization();
                        System.gc();

                        loader.updateDisplay();

                        baseIndex += localIndex;
                        // With batches of 20, this logs at each multiple of 100 and once at the
                        // end.
                        if (baseIndex % 100 == 0 || baseIndex >= count) {
                            System.out.println("imgs loaded: "+baseIndex);
                        }
                        // localIndex is reset only after the next batch has been requested, so the
                        // inner loop above resumes a half-done batch after an interrupt.
                        if (baseIndex < count) {
                            loadBatch(baseIndex);
                        } else {
                            break;    // No more images to load -- we're done
                        }
                        localIndex = 0;
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                System.out.println("interrupt");
                continue;
            }
        }
        loader.finished = true;
        loader.host.setStatusMessage("ISH", null);

        System.out.println("image loader done");
    }

    /**
     * Copies the image into the strip starting at the given row, clipped to the strip width. For
     * example, with stripWidth 64 and row 10 the pixels start at offset 640. Returns false if the
     * grab fails or is interrupted.
     */
    private boolean grabPixels(Image img, int row, Dimension imgSize, int[] strip) {
        int imgWidth = imgSize.width;
        if (imgWidth > loader.stripWidth) {
            imgWidth = loader.stripWidth;
        }

        PixelGrabber pg = new PixelGrabber(img, 0, 0, imgWidth, imgSize.height,
                    strip, row*loader.stripWidth, loader.stripWidth);
        boolean result = false;
        try {
            result = pg.grabPixels();
        } catch (InterruptedException e) {
        }
        return result;
    }

    // start loading the next batch of images and add a slot for each
    private void loadBatch(int baseIndex) {
        ++loader.imageId;
        for (int i = 0; i < BATCH_SIZE && baseIndex + i < count; ++i) {
            images[i] = loader.host.loadImage((String)sources.elementAt(baseIndex+i), loader.imageId, false);
            loader.slots.addElement(new ImageSlot());
        }
    }
}
