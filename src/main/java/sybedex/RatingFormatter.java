package sybedex;

import fenrevel.HCDataInterface;
import fenrevel.NodeInterface;
import fenrevel.SupportApplet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Tag "rating": a number shown as a row of images, e.g. stars. The images are those named in
 * tm.mo.rating.images_list and given by the tm.mo.rating.NAME parameters. Options are those of
 * PlainTextFormatter and
 * "image:NAME" one image per whole point, "halfimage:NAME" for a half point of .5 or more,
 * "emptyimage:NAME" filling the row up to max, "max:int" the most points shown (default 5).
 * No data, or a value that is not a number, shows as text.
 */
public class RatingFormatter extends FloatFormatter {

    protected String fullName, halfName, emptyName;
    protected int max = 5;
    // The rating being shown; NaN when text is shown instead.
    protected double rating = Double.NaN;
    protected int imagesWidth, imagesHeight;

    @Override
    protected void parseOptions(String optionString) {
        super.parseOptions(optionString);
        String s = option(optionString, "image");
        fullName = (s != null) ? s : fullName;
        s = option(optionString, "halfimage");
        halfName = (s != null) ? s : halfName;
        s = option(optionString, "emptyimage");
        emptyName = (s != null) ? s : emptyName;
        s = option(optionString, "max");
        if (s != null) {
            try {
                max = Math.max(0, Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    protected String show(String value) {
        rating = Double.NaN;
        if (value != null && fullName != null) {
            try {
                rating = Math.max(0, Math.min(max, Double.parseDouble(value.trim())));
            } catch (NumberFormatException e) {
            }
        }
        return (value == null || value.trim().length() == 0) ? noDataMessage : value;
    }

    /**
     * The images of the row, from the settings of source (an HCDataInterface or SupportApplet).
     */
    protected Image[] images(Object source) {
        int full = (int) rating;
        boolean half = halfName != null && rating - full >= 0.5;
        int count = (emptyName != null) ? max : full + (half ? 1 : 0);
        Image[] row = new Image[count];
        for (int i = 0; i < count; i++) {
            String name = (i < full) ? fullName : (i == full && half) ? halfName : emptyName;
            row[i] = (Image) ((source instanceof SupportApplet)
                    ? ((SupportApplet) source).getParam(name)
                    : ((HCDataInterface) source).getParam(name));
        }
        return row;
    }

    protected Dimension measure(Object source) {
        imagesWidth = 0;
        imagesHeight = 0;
        Image[] row = images(source);
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                imagesWidth += Math.max(0, row[i].getWidth(null));
                imagesHeight = Math.max(imagesHeight, row[i].getHeight(null));
            }
        }
        return new Dimension(imagesWidth, imagesHeight);
    }

    protected void drawImages(Graphics g, Object source, int x, int y) {
        Image[] row = images(source);
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                g.drawImage(row[i], x, y, null);
                x += Math.max(0, row[i].getWidth(null));
            }
        }
    }

    @Override
    public Dimension prepare(Graphics g, HCDataInterface hcdi, int availWidth) {
        return Double.isNaN(rating) ? super.prepare(g, hcdi, availWidth) : measure(hcdi);
    }

    @Override
    public Dimension prepare(Graphics g, SupportApplet app, int availWidth) {
        return Double.isNaN(rating) ? super.prepare(g, app, availWidth) : measure(app);
    }

    @Override
    public void draw(Graphics g, HCDataInterface hcdi, int x, int y) {
        if (Double.isNaN(rating)) {
            super.draw(g, hcdi, x, y);
        } else {
            drawImages(g, hcdi, x, y);
        }
    }

    @Override
    public void draw(Graphics g, SupportApplet app, int x, int y) {
        if (Double.isNaN(rating)) {
            super.draw(g, app, x, y);
        } else {
            drawImages(g, app, x, y);
        }
    }

    @Override
    public int getHeight() {
        return Double.isNaN(rating) ? super.getHeight() : imagesHeight;
    }

    @Override
    public int getActualWidth() {
        return Double.isNaN(rating) ? super.getActualWidth() : imagesWidth;
    }

    // The image row has a fixed width; text shares the line as PlainTextFormatter does.
    @Override
    public double percentNeeded() {
        return Double.isNaN(rating) ? super.percentNeeded() : 0.0;
    }

    @Override
    public int fixedWidth(HCDataInterface hcdi) {
        return Double.isNaN(rating) ? super.fixedWidth(hcdi) : measure(hcdi).width;
    }

    @Override
    public int fixedWidth(SupportApplet app) {
        return Double.isNaN(rating) ? super.fixedWidth(app) : measure(app).width;
    }
}
