package fenrevel;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads live data for SAE_LoadData: at each time of its Schedule while updates are enabled, and
 * at once on loadNow(). The update is read from a file or URL (with the user id as HC.UserID),
 * set on the cells by the DataLoader, and the changed cells are marked modified. With an age
 * window (in days) the cells whose ageAttributeId date (a Julian date, as the treemap keeps dates)
 * is older than the window lose that mark again. Then the treemap redraws.
 */
class DataLoadThread extends Thread {

    SAE_LoadData owner;
    Schedule schedule;
    long serverTime;
    double ageWindow;
    String nodeAttribId;
    String ageAttributeId;
    DataLoader loader;
    String updateDataUrl;
    boolean updatesEnabled;
    char valueSeparator;
    String userId;
    boolean urlIsFile;
    boolean loadRequested = false;

    public DataLoadThread(SAE_LoadData owner, Schedule schedule, long serverTime, double ageWindow,
                          String nodeAttribId, String ageAttributeId, DataLoader loader,
                          String updateDataUrl, boolean updatesEnabled, char valueSeparator,
                          String userId, boolean urlIsFile) {
        this.owner = owner;
        this.schedule = schedule;
        this.serverTime = serverTime;
        this.ageWindow = ageWindow;
        this.nodeAttribId = nodeAttribId;
        this.ageAttributeId = ageAttributeId;
        this.loader = loader;
        this.updateDataUrl = updateDataUrl;
        this.updatesEnabled = updatesEnabled;
        this.valueSeparator = valueSeparator;
        this.userId = userId;
        this.urlIsFile = urlIsFile;
        setDaemon(true);
    }

    public synchronized void setUpdatesEnabled(boolean enabled) {
        updatesEnabled = enabled;
    }

    public synchronized void loadNow() {
        loadRequested = true;
        notifyAll();
    }

    public void run() {
        long next = schedule.nextTime(System.currentTimeMillis());
        while (true) {
            boolean load;
            synchronized (this) {
                long wait;
                while (!loadRequested && (wait = next - System.currentTimeMillis()) > 0) {
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                load = loadRequested || updatesEnabled;
                if (!loadRequested)
                    next = schedule.nextTime(System.currentTimeMillis());
                loadRequested = false;
            }
            if (load) {
                try {
                    load();
                } catch (Exception e) {
                    System.err.println("ERROR: loading data from " + updateDataUrl + ": " + e);
                }
            }
        }
    }

    /** reads one update and applies it; returns the cells it changed */
    NodeInterface[] load() throws Exception {
        HCDataInterface hcdi = owner.getHCDI();
        if (hcdi == null) {
            System.err.println("SAE_LoadData: no data from the treemap yet, update skipped");
            return null;
        }
        NodeInterface[] changed;
        Reader in = open();
        try {
            changed = loader.load(in, valueSeparator, hcdi, nodeAttribId);
        } finally {
            in.close();
        }
        for (int i = 0; i < changed.length; i++)
            if (changed[i] instanceof Node) ((Node)changed[i]).putData("_MODIFIED_FLAG", "true");
        if (ageWindow > 0) {
            double now = Statics.toJulianDate(System.currentTimeMillis() + schedule.clockOffsetMs);
            NodeInterface[] leaves = hcdi.getLeafArray();
            int ageIndex = hcdi.getValueIndex(ageAttributeId);
            for (int i = 0; i < leaves.length; i++) {
                double age = (ageIndex < 0) ? Double.NEGATIVE_INFINITY : leaves[i].getValue(ageIndex);
                if (age != Double.NEGATIVE_INFINITY && now - age > ageWindow && leaves[i] instanceof Node)
                    ((Node)leaves[i]).putData("_MODIFIED_FLAG", "false");
            }
        }
        if (hcdi instanceof FieldApplet) {
            // sizes and colours follow the new values
            FieldApplet fa = (FieldApplet)hcdi;
            fa.applySize(fa.sizeName);
            fa.reColorTreemap();
            fa.refreshDisplay(true);
        }
        return changed;
    }

    Reader open() throws Exception {
        if (urlIsFile)
            return new FileReader(updateDataUrl);
        String url = updateDataUrl;
        if (userId != null)
            url += (url.indexOf('?') < 0 ? "?" : "&") + "HC.UserID=" + URLEncoder.encode(userId, "UTF-8");
        URL base = owner.applet.getDocumentBase();
        return new InputStreamReader(new URL(base, url).openStream(), "UTF-8");
    }
}
