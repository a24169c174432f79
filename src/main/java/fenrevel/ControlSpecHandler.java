/*
 * Turns control specifications into calls on a FieldApplet and repaints the applet only when
 * something actually changed. XML is parsed by the app.spec parsers into a ControlSpec, whose
 * group, size, colors, celltext, key-value pairs and named entries are applied in that order. Each
 * apply call on the applet reports whether it changed state, and those results decide whether to
 * refresh, whether that refresh also recomputes rank, and whether a change-filter event is
 * dispatched afterward. The single-value setters and the filter, indicator and transparency
 * methods follow the same pattern on a smaller scale, editing the applet's per-kind spec tables.
 * Every public entry point logs and swallows its exceptions instead of propagating them.
 */
package fenrevel;

import app.event.ChangeFilterEvent;
import app.event.HCEvent;
import app.spec.BaseSpec;
import app.spec.CelltextOption;
import app.spec.ColorOptions;
import app.spec.ControlSpec;
import app.spec.ControlSpecParser;
import app.spec.GroupParser;
import app.spec.KeyValue;
import app.spec.NamedEntry;
import app.spec.PositionedSpec;
import app.spec.SizeOption;
import app.spec.SizeParser;
import java.util.Vector;

/**
 * The ControlSpecHandler is used to interpret the data contained
 * in ControlSpec objects and apply that data to an applet (FieldApplet).
 * The ControlSpecHandler is also responsible for handling parse
 * requests.
 */
public class ControlSpecHandler implements ControlListener {

    //================================================================================
    //  Constants
    //================================================================================

    private final String filterKey = "filter";
    /**
     * These keys select the applet's spec table for each kind in addSpec, removeSpec and
     * clearSpecs; the filter key declared just above is also compared against key-value and
     * named-entry keys in applyControlSpec to decide whether to dispatch a change-filter event.
     */
    private final String indicatorKey = "indicator";
    private final String transparencyKey = "transparency";

    //================================================================================
    //  Properties
    //================================================================================

    private FieldApplet applet;

    //================================================================================
    //  Constructor
    //================================================================================

    public ControlSpecHandler(FieldApplet applet) {
        // All applying, storing and refreshing is delegated to this applet; the handler keeps no
        // state of its own beyond this reference.
        this.applet = applet;
    }

    //================================================================================
    //  ControlListener Implementation
    //================================================================================

    @Override
    public void applySpecXml(String xml) {
        // A document that fails to parse is only logged and nothing is applied; failures while
        // applying are already caught inside applyControlSpec.
        try {
            ControlSpecParser controlSpecParser = new ControlSpecParser();
            ControlSpec spec = controlSpecParser.parse(xml);
            applyControlSpec(spec);
        } catch (Exception e) {
            System.err.println("ERROR in parseXML in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    /**
     * Applies every part of the spec the applet accepts, then refreshes once at the end rather
     * than after each part. For example, a spec whose group name and color options both apply
     * leaves didSomething and rankChanged true, so refresh(true) runs once; a spec whose colors
     * alone apply gives refresh(false).
     */
    public void applyControlSpec(ControlSpec spec) {
        try {

            // didSomething gates the single refresh; rankChanged asks that refresh to recompute
            // rank, which color and celltext changes do not set; throwChangeEvent and filter carry
            // a filter change to the event dispatched after the refresh.
            boolean didSomething = false;
            boolean rankChanged = false;
            boolean throwChangeEvent = false;
            String filter = null;

            // Group
            String groupName = spec.getGroupName();
            if (groupName != null) {
                if (applet.applyGroupName(groupName)) {
                    didSomething = true;
                    rankChanged = true;
                }
            }

            // Size
            SizeOption sizeOption = spec.getSizeOption();
            // A missing part is skipped; the applet receives the size in its string form.
            String sizeStr = sizeOption == null ? null : sizeOption.toString();
            if (sizeStr != null) {
                if (applet.applySize(sizeStr)) {
                    didSomething = true;
                    rankChanged = true;
                }
            }

            // Colors
            ColorOptions colorOptions = spec.getColorOptions();
            // The string form is used only for the null check; the applet receives the
            // ColorOptions object itself.
            String colorStr = colorOptions == null ? null : colorOptions.toString();
            if (colorStr != null) {
                if (applet.applyColorOptions(colorOptions)) {
                    didSomething = true;
                }
            }

            // Celltext
            CelltextOption celltextOption = spec.getCelltextOption();
            String celltextStr = celltextOption == null ? null : celltextOption.toString();
            if (celltextStr != null) {
                if (applet.applyCelltext(celltextStr)) {
                    didSomething = true;
                }
            }

            // key-value pairs
            Vector array = spec.getKeyValues();
            // Pairs are applied in list order, and only pairs the applet accepts set the flags.
            for (int i = 0; i < array.size(); i++) {
                KeyValue keyValue = (KeyValue)array.get(i);
                if (applet.applyKeyValue(keyValue.getKey(), keyValue.getValue())) {
                    didSomething = true;
                    rankChanged = true;
                    // A filter set through a key-value pair requests the event but does not set
                    // filter, so the event carries null unless a named filter entry also applied.
                    if (filterKey.equals(keyValue.getKey())) {
                        throwChangeEvent = true;
                    }
                }
            }

            // Filters, Indicators and Transparencies
            array = spec.getNamedEntries();
            for (int i = 0; i < array.size(); i++) {
                NamedEntry namedEntry = (NamedEntry)array.get(i);
                if (applet.applyNamedEntry(namedEntry.getKey(), namedEntry)) {
                    didSomething = true;
                    rankChanged = true;
                    // When several named filter entries apply, the event carries the value of the
                    // last one.
                    if (filterKey.equals(namedEntry.getKey())) {
                        throwChangeEvent = true;
                        filter = namedEntry.getValue();
                    }
                }
            }

            // The refresh runs before the change-filter event is created and dispatched, so the
            // applet is already refreshed at dispatch time.
            if (didSomething) {
                applet.refresh(rankChanged);
            }

            if (throwChangeEvent) {

                // trigger a new changeFilter Event manually
                applet.changeFilterEvent = new ChangeFilterEvent( 
                        applet.getHCComponent(), 
                        HCEvent.TERTIARY_EVENT_2, 
                        ChangeFilterEvent.CHANGE_FILTER_COMMAND, 
                        filter);
                if (Statics.INSTRUMENT)
                    System.out.println("triggering changeFilterEvent...s_filter="+filter);
                // The new event replaces the one stored on the applet and is dispatched through
                // the same HC component it names as its source.
                applet.getHCComponent().dispatchEvent(applet.changeFilterEvent);
            }

        } catch (Exception e) {
            System.err.println("ERROR in applyControlSpec in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // parse the group name xml string and set applet to use it
    @Override
    public void applyGroup(String xml) {
        // Same effect as setGroup, but the name is first extracted from a group XML document; an
        // applied group change refreshes with rank recompute.
        try {
            GroupParser p = new GroupParser();
            String name = p.parse(xml);
            if (applet.applyGroupName(name)) {
                applet.refresh(true);
            }
        } catch (Exception e) {
            System.err.println("ERROR in applyGroup in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // parse the size xml string and set applet to use it
    @Override
    public void applySize(String xml) {
        // The size name is extracted from XML with SizeParser; an applied size change refreshes
        // with rank recompute, like a group change.
        try {
            SizeParser p = new SizeParser();
            String name = p.parse(xml);
            if (applet.applySize(name)) {
                applet.refresh(true);
            }
        } catch (Exception e) {
            System.err.println("ERROR in applySize in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // set rank by group name string given and repaint
    @Override
    public void setGroup(String name) {
        try {
            if (applet.applyGroupName(name)) {
                applet.refresh(true);
            }
        } catch (Exception e) {
            System.err.println("ERROR in setGroup in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // set size by name string given and repaint
    @Override
    public void setSize(String name) {
        try {
            if (applet.applySize(name)) {
                applet.refresh(true);
            }
        } catch (Exception e) {
            System.err.println("ERROR in setSize in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // set color type by given string and repaint
    @Override
    public void setColor(String name) {
        try {
            // Color and celltext changes refresh without recomputing rank, unlike group and size
            // changes.
            if (applet.applyColorName(name)) {
                applet.refresh(false);
            }
        } catch (Exception e) {
            System.err.println("ERROR in setColor in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    // set celltext type by given string and repaint
    @Override
    public void setCelltext(String name) {
        try {
            if (applet.applyCelltext(name)) {
                applet.refresh(false);
            }
        } catch (Exception e) {
            System.err.println("ERROR in setCelltext in " + this + ": " + e);
            e.printStackTrace();
        }
    }

    //================================================================================
    //  Delegate Methods
    //================================================================================

    /**
     * Clear the currently defined celltext
     */
    @Override
    public void clearCelltext() {
        // Passes null through setCelltext to applyCelltext; a refresh follows only if the applet
        // reports a change.
        this.setCelltext(null);
    }

    /**
     * Add a filter to the filters currently defined
     */
    @Override
    public void addFilter(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable) {
        addSpec(filterKey, new BaseSpec(name, expression, title, tooltip, recentValues, editable));
    }

    /**
     * Add a filter to the filters currently defined
     */
    @Override
    public void addFilter(String name, String expression) {
        // Short form: no title, tooltip or recent values, and not editable.
        addSpec(filterKey, new BaseSpec(name, expression, null, null, null, false));
    }

    /**
     * Remove a filter from the filters currently defined
     */
    @Override
    public void removeFilter(String name) {
        removeSpec(filterKey, name);
    }

    /**
     * Remove all filters from the filters currently defined
     */
    @Override
    public void clearFilters() {
        clearSpecs(filterKey);
    }

    /**
     * Add an indicator to the indicators currently defined
     */
    @Override
    public void addIndicator(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable, String caption, int order) {
        addSpec(indicatorKey, new PositionedSpec(name, expression, title, tooltip, recentValues, editable, caption, order));
    }

    /**
     * Add an indicator to the indicators currently defined
     */
    @Override
    public void addIndicator(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable, String caption, String order) {
        // Same as the int-order overload except that the order arrives as text and is handed to
        // PositionedSpec unchanged.
        addSpec(indicatorKey, new PositionedSpec(name, expression, title, tooltip, recentValues, editable, caption, order));
    }

    /**
     * Add an indicator to the indicators currently defined
     */
    @Override
    public void addIndicator(String name, String expression) {
        // Short-form indicators get no caption, no title, tooltip or recent values, and order 1.
        addSpec(indicatorKey, new PositionedSpec(name, expression, null, null, null, false, null, 1));
    }

    /**
     * Remove an indicator from the indicators currently defined
     */
    @Override
    public void removeIndicator(String name) {
        removeSpec(indicatorKey, name);
    }

    /**
     * Remove all indicators from the indicators currently defined
     */
    @Override
    public void clearIndicators() {
        clearSpecs(indicatorKey);
    }

    /**
     * Add a transparency to the transparencies currently defined
     */
    @Override
    public void addTransparency(String name, String expression, String title, String tooltip, String[] recentValues, boolean editable) {
        addSpec(transparencyKey, new BaseSpec(name, expression, title, tooltip, recentValues, editable));
    }

    /**
     * Add a transparency to the transparencies currently defined
     */
    @Override
    public void addTransparency(String name, String expression) {
        addSpec(transparencyKey, new BaseSpec(name, expression, null, null, null, false));
    }

    /**
     * Remove a transparency from the transparencies currently defined
     */
    @Override
    public void removeTransparency(String name) {
        removeSpec(transparencyKey, name);
    }

    /**
     * Remove all transparencies from the transparencies currently defined
     */
    @Override
    public void clearTransparencies() {
        clearSpecs(transparencyKey);
    }

    //================================================================================
    //  Internal Methods
    //================================================================================

    private void addSpec(String key, BaseSpec baseSpec) {
        // storeSpec reports whether the table changed; only then are computational attributes
        // reset and a rank-recomputing refresh done, the same reset-then-refresh order used by
        // removeSpec and clearSpecs.
        if (this.applet.storeSpec(key, baseSpec)) {
            this.applet.resetComputationalAttributes();
            this.applet.refresh(true);
        }
    }

    /**
     * Edits the applet's table for the kind directly, unlike addSpec which goes through storeSpec;
     * an unknown kind or a name not present is a silent no-op with no refresh.
     */
    private void removeSpec(String key, String name) {
        boolean refresh = false;
        FastHashtable table = getTable(key);
        if (table == null) return;
        if (table.containsKey(name)) {
            table.remove(name);
            refresh = true;
        }
        if (refresh) {
            this.applet.resetComputationalAttributes();
            this.applet.refresh(true);
        }
    }

    /**
     * Clearing an already empty table, or a kind with no table, changes nothing and so never
     * triggers a refresh.
     */
    private void clearSpecs(String key) {
        boolean refresh = false;
        FastHashtable table = getTable(key);
        if (table == null) return;
        if (!table.isEmpty()) {
            table.clear();
            refresh = true;
        }
        if (refresh) {
            this.applet.resetComputationalAttributes();
            this.applet.refresh(true);
        }
    }

    /**
     * The table belongs to the applet, so removals and clears here change the applet's state in
     * place.
     */
    private FastHashtable getTable(String key) {
        return applet.specTable(key);
    }
}
