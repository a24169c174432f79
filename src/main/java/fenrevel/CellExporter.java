/*
 * Builds an XML export of cells and posts it to a server, then opens the URL the server sends back
 * in a new browser window. The run method writes a header with handling instructions and attribute
 * declarations, then one CELL element per selected cell, then reads the reply. Cells come from the
 * hcData node tree when it is set, and otherwise from the applet's js_ methods, which look cells
 * up by id string. A constructor or configure must fill every field before run reads them.
 * Progress goes to an optional dialog: cell writing covers 0 to 0.5, waiting for the server is
 * 0.5, and completion is 1.
 */
package fenrevel;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

class CellExporter implements Runnable
{
    /**
     * Numeric export codes. run parses the exportOption string into one of these, uses it to
     * choose which cells are written, and replaces the string with a name before the header is
     * built.
     */
    public static final int EXPORT_ALL=1;
    public static final int EXPORT_ALL_VIS=2;
    public static final int EXPORT_TRACK=3;
    public static final int EXPORT_TRACK_VIS=4;
    public static final int EXPORT_GROUP=5;
    public static final int EXPORT_UPDATED_CELLS=6;
    public static final int EXPORT_ALL_VIS_UPDATED_CELLS=7;

    /**
     * While false, the debug prints of each CELL line in the write methods never run.
     */
    public static final boolean debugEnabled=false;
    
    /**
     * Holds the numeric code as a string when run starts. run overwrites it with a name such as
     * "All" so that buildHeader puts the name in EXPORT_OPT. A code that matches no constant keeps
     * its original text.
     */
    String exportOption;
    String exportFormat;
    String mailTo;
    String optionString;
    /**
     * Formatted by VersionUtil into the HC_VERSION header element.
     */
    int[]               hcVersion;
    /**
     * When non-null, cells and attribute names come from this data. When null, every lookup goes
     * through the applet's js_ methods instead.
     */
    HCDataInterface     hcData;
    /**
     * Address handed to URL_IO. The export is written to it, and the reply is read back from the
     * same connection.
     */
    String              url;
    ProgressDialog      progressDialog;
    /**
     * Read only by the EXPORT_GROUP option. The first constructor leaves it null, and then
     * countLeaves and writeNodes return 0 and no cells are written.
     */
    NodeInterface       rootNode;
    URL_IO              urlIo;
        
    /**
     * Opened in run. It is closed after the last line is written, and again in the finally block.
     */
    PrintWriter         writer;
    /**
     * Optional map from an attribute name to the XML name written in its place. attributeName uses
     * a mapped name verbatim, without sanitizing it.
     */
    Hashtable           nameMap;
    /**
     * Any name present as a key is left out of ATTRIB_INFO and out of every CELL. It must be
     * non-null, because run and the format methods call get on it without a check.
     */
    Hashtable           excludedNames;
    /**
     * Set only for the ALL_VIS and TRACK_VIS options when hcData is present. While null,
     * writeNodes skips no leaf for visibility.
     */
    Vector              visibleLeaves;
    SupportApplet       applet;
    String              encoding;
    /**
     * When non-null, passed to URL_IO before the writer is requested.
     */
    String      contentType=null;
    
    /**
     * Opening of every cell element. Each attribute is appended with a trailing space, and the
     * element is closed with "/>".
     */
    static final String CELL_TAG="<CELL ";
    
    /**
     * Variant without a tree root, so rootNode is null and EXPORT_GROUP writes no cells.
     */
    public CellExporter(
    String exportOption,
    String exportFormat,
    String mailTo,
    String optionString,
    int[] hcVersion,
    HCDataInterface hcData,
    String url,
    ProgressDialog    progressDialog,
    Hashtable           nameMap,
    Hashtable excludedNames,
    SupportApplet applet,
    String encoding,
    String contentType)
    {
        configure(exportOption, exportFormat, mailTo, optionString,
            hcVersion, hcData, url, progressDialog, 
            null, nameMap, excludedNames, 
            applet, encoding, contentType);
    }
    
    /**
     * Variant that takes the subtree root walked by EXPORT_GROUP.
     */
    public CellExporter(
    String exportOption,
    String exportFormat,
    String mailTo,
    String optionString,
    int[] hcVersion,
    HCDataInterface hcData,
    String url,
    ProgressDialog    progressDialog,
    NodeInterface root,
    Hashtable nameMap,
    Hashtable excludedNames,
    SupportApplet applet,
    String encoding,
    String contentType)
    {
        configure(exportOption, exportFormat, mailTo, optionString, 
            hcVersion, hcData, url, progressDialog, root, nameMap, 
            excludedNames, applet, encoding, contentType);
    }
    
    /**
     * Stores every argument as given, so an exporter can be reconfigured before a later run.
     */
    public void configure(String exportOption,
        String exportFormat,
        String mailTo,
        String optionString,
        int[] hcVersion,
        HCDataInterface hcData,
        String url,
        ProgressDialog      progressDialog,
        NodeInterface       root,
        Hashtable           nameMap,
        Hashtable excludedNames,
        SupportApplet applet,
        String encoding,
        String contentType)
    {
        this.exportOption = exportOption;
        this.exportFormat = exportFormat;
        this.mailTo = mailTo;
        this.optionString = optionString;
        this.hcVersion = hcVersion;
        this.hcData = hcData;
        this.url = url;
        this.progressDialog = progressDialog;
        this.rootNode = root;
        this.nameMap = nameMap;
        this.excludedNames = excludedNames;
        this.applet = applet;
        this.encoding = encoding;
        this.contentType = contentType;
    }
    
    /**
     * Does nothing without a dialog. fractionComplete runs from 0 to 1.
     */
    private void reportStatus(String text, double fractionComplete)
    {
        if (progressDialog!=null) {
            progressDialog.updateStatus(text, fractionComplete);
        }
    }
    
    private void closeProgressDialog()
    {
        if (progressDialog!=null) {
            progressDialog.close();
        }
    }

    /**
     * Prefixes 'x' when the first character is not a letter, then turns every character that is
     * not a letter or digit into '_'. For example, "2 day%" becomes "x2 day%" and then "x2_day_".
     * s must be non-empty, since charAt(0) throws on an empty buffer.
     */
    private String toXmlName(String s) {
        StringBuffer buf=new StringBuffer(s);
        
        if (!Character.isLetter(buf.charAt(0))) {
            buf.insert(0,'x');
        }
        
        for (int i=0; i<buf.length(); i++) {
            if (!Character.isLetterOrDigit(buf.charAt(i))) {
                buf.setCharAt(i,'_');
            }
        }
        
        return buf.toString();
     }

    /**
     * The prefix goes in front of the mapped or sanitized name. Value attributes use "" and
     * optional attributes use "x". For example, an unmapped optional "img url" becomes "x" plus
     * "img_url", giving "ximg_url".
     */
    private String attributeName(String name, String prefix)
    {
        String newName;
        
        if (this.nameMap!=null && this.nameMap.get(name)!=null) {
            newName=(String)nameMap.get(name);
        } else {
            newName=toXmlName(name);
        }
        
        return prefix+newName;
     }

    /**
     * Writes header, attribute declarations and cells, closes the upload, reads the reply text and
     * shows it as a URL. Any failure is printed, and the finally block always closes the dialog
     * and both streams.
     */
    public void run()
    {
        String[]          valueNames, optionalNames;
        String[]        optionalTypes;
        // This local int shadows the field. this.exportOption is the string form.
        int         exportOption;
        int         totalAttributes;
        String      header;
        String      attributeInfo;
        int[]       valueIndexes;
        BufferedReader reader=null;

        try {
	        // The content type is applied before the writer is requested.
	        urlIo = new URL_IO(this.url, applet);
	        if(this.contentType != null)
	        	urlIo.setContentType(this.contentType);

            writer = urlIo.getWriter(this.encoding);
            
            valueNames=optionalNames=null;
            
            if (hcData!=null) {
                valueNames=hcData.getValueNames();
            } else {
                valueNames=applet.js_getValueNames();
            }
            
            optionalNames = null;

            if (hcData!=null) {
                optionalNames=hcData.getOptionalNames();
            } else {
                optionalNames=applet.js_getOptionalNames();
            }
            // Sized to all optional names. Entries for excluded names stay null, and formatCell
            // reads only the entries of names that are not excluded.
            optionalTypes=new String[optionalNames.length];  
            
            // Build lists of value and custom attributes, skipping excluded names.

            totalAttributes=0;
            attributeInfo="";
            for (int i=0; i<valueNames.length; i++) {
                if (excludedNames.get(valueNames[i])==null) {
                    // Every value attribute is declared with type double, matching the numbers
                    // formatCell writes.
                    attributeInfo+="\n<ATTRIB name=\""+URL_IO.xmlEncode(attributeName(valueNames[i], ""))+"\" type=\"double\"/>";
                    totalAttributes++;
                } 
            }
            
            for (int i=0; i<optionalNames.length; i++) {
                if (excludedNames.get(optionalNames[i])==null) {
                    // A name starting with "img" is declared as url, and formatCell then treats
                    // its data as an image index. "imgThumb" gets url, but "myimg" has indexOf 2
                    // and gets string.
                    optionalTypes[i]=optionalNames[i].indexOf("img")==0?"url":"string";
                    attributeInfo+="\n<ATTRIB name=\""+URL_IO.xmlEncode(attributeName(optionalNames[i],"x"))+"\" type=\""+optionalTypes[i]+"\"/>";
                    totalAttributes++;
                }
            }
            
            // A non-numeric option throws NumberFormatException, caught by the generic catch. The
            // finally block then closes the writer with no header written.
            exportOption=Integer.parseInt(this.exportOption);
            
            // An unlisted numeric code leaves the string unchanged, and the switch default then
            // writes no cells.
            if (exportOption==EXPORT_ALL) {
                this.exportOption="All";
            } else if (exportOption==EXPORT_ALL_VIS) {
                this.exportOption="AllVis";
            } else if (exportOption==EXPORT_UPDATED_CELLS) {
                this.exportOption="UpdatedCells";
            } else if (exportOption==EXPORT_ALL_VIS_UPDATED_CELLS) {
                this.exportOption="AllVisUpdatedCells";
            } else if (exportOption==EXPORT_TRACK) {
                this.exportOption="Track";
            } else if (exportOption==EXPORT_TRACK_VIS) {
                this.exportOption="TrackVis";
            } else if (exportOption==EXPORT_GROUP) {
                this.exportOption="Group";
            }
                    
            header=buildHeader();
            // count equals the number of declarations inside the wrapper, which is the number of
            // names that are not excluded.
            attributeInfo="\n<ATTRIB_INFO count=\""+totalAttributes+"\">"+attributeInfo+"</ATTRIB_INFO>";
            header=header+attributeInfo;
            
            // The header is written first, so the attribute declarations precede every CELL line.
            writer.println(header);
            
            // Write cells:
            
            valueIndexes=new int[valueNames.length];
            
            // Indexes are filled only from hcData. On the applet path they stay 0 and go unused,
            // because formatCellById looks values up by name.
            if (hcData!=null) {
                for (int i=0; i<valueIndexes.length; i++) {
                    valueIndexes[i]=hcData.getValueIndex(valueNames[i]);
                }
            }
            
            // The filters hide cells without taking them out of their groups, so the visible
            // options also skip the cells the treemap doesn't show (null: none is hidden).
            if (hcData!=null && (exportOption==EXPORT_ALL_VIS || exportOption==EXPORT_TRACK_VIS)) {
                visibleLeaves=hcData.getVisibleLeaves();
            }
            
            // Each option writes from hcData when present and falls back to the matching applet id
            // list otherwise.
            switch (exportOption) {
            case EXPORT_ALL:
                if (hcData!=null) { writeCells(hcData.getLeafArray(), 
                    valueNames, valueIndexes, 
                        optionalNames, optionalTypes); }
                else { writeCellIds(applet.js_getAllCellIds(), 
                    valueNames, valueIndexes, optionalNames, optionalTypes); }
                break;
            case EXPORT_ALL_VIS:
                if (hcData!=null) {
                    // Every leaf is counted (internal=false), including ones writeNodes will skip,
                    // so progress still advances while hidden cells are skipped.
                    int leafCount = countLeaves(hcData.getDisplayRoot(), false);
                    writeNodes(hcData.getDisplayRoot(), 
                        valueNames, valueIndexes, 
                        optionalNames, optionalTypes,
                        leafCount, 0,false); 
                } else { 
                    writeCellIds(applet.js_getVisibleCellIds(), 
                        valueNames, valueIndexes, 
                        optionalNames, optionalTypes);
                }
                break;
            case EXPORT_TRACK:
                if (hcData!=null) {
                    writeCells(hcData.getTrackedLeaves(), valueNames, 
                        valueIndexes, 
                        optionalNames, optionalTypes);
                } else { 
                    writeCellIds(applet.js_getTrackedCellIds(), 
                        valueNames, valueIndexes, optionalNames, optionalTypes);
                }
                break;
            case EXPORT_TRACK_VIS:
                if (hcData!=null) { 
                    // All leaves are counted, but writeNodes with visibleOnly true writes only the
                    // tracked ones that are not hidden.
                    int leafCount = countLeaves(hcData.getDisplayRoot(), false);
                    writeNodes(hcData.getDisplayRoot(), 
                        valueNames, valueIndexes, optionalNames,
                        optionalTypes, 
                        leafCount, 0, true);
                } else { 
                    writeCellIds(applet.js_getVisibleTrackedCellIds(),
                        valueNames, valueIndexes, 
                        optionalNames, optionalTypes);
                }
                break;
            case EXPORT_GROUP:
                {
                    // Walks rootNode whether or not hcData is set. url-typed attributes still need
                    // hcData, because formatCell resolves their image path through it.
                    int leafCount = countLeaves(rootNode, false);
                    writeNodes(rootNode,
                        valueNames, valueIndexes, 
                        optionalNames, optionalTypes,
                        leafCount, 0, false);
                }
                break;
            case EXPORT_UPDATED_CELLS: 
                if (hcData!=null){ 
                    writeCells(hcData.getModifiedLeaves(), valueNames,
                        valueIndexes, optionalNames, optionalTypes);
                } else { 
                    writeCellIds(applet.js_getModifiedCellIds(), 
                        valueNames, valueIndexes, optionalNames, optionalTypes);
                }
                break;
            case EXPORT_ALL_VIS_UPDATED_CELLS: 
                if (hcData!=null) {
                    // With internal=false this counts every leaf, like countLeaves, so progress
                    // spans all leaves while only modified ones are written.
                    int modifiedCount = countModifiedLeaves(
                        hcData.getDisplayRoot(), false);
                    writeModifiedNodes(hcData.getDisplayRoot(), 
                        valueNames, valueIndexes, optionalNames, optionalTypes,
                        modifiedCount, 0, true);
                } else {
                    writeCellIds(applet.js_getVisibleModifiedCellIds(), 
                        valueNames, valueIndexes, optionalNames, optionalTypes);
                }
                break;
            default:
                break;
            }

            // Closes the DATA and HC_EXPORT elements that buildHeader leaves open.
            writer.println("</DATA></HC_EXPORT>");

            // Closing the writer ends the upload, and only after that is the server's reply read.
            writer.flush();
            writer.close();
            
            // Cell writing reports fractions below 0.5, so the wait starts at the halfway mark.
            reportStatus("Waiting for server to process data...", .5);

            reader = urlIo.getReader();

            // The reply is accumulated in 1024-character chunks until read returns -1. count
            // starts at 0 so the loop runs at least once, and zero-length reads append nothing.
            StringBuffer buf=new StringBuffer();
            char[]          cbuf=new char[1024];
            int             count=0;
            
            try {
                while (count>=0) {
                    count=reader.read(cbuf, 0, cbuf.length);
                    if (count>0) {
                        buf.append(cbuf, 0, count);
                    }
                }
            } catch (Exception ex) {
                // The error stays on screen for four seconds, then the exception is rethrown so
                // the outer catch prints its stack trace.
                System.out.println("Export error: "+ex.getMessage());
                reportStatus("IO Error while reading result url from server", 1.0);
                Thread.sleep(4000);
                throw ex;
            }
            
            // An empty reply means there is no URL to open, so it is reported and raised as a
            // failure.
            if (buf.length()<=0) {
                System.out.println("Export error: No server result url returned");
                reportStatus("IO Error: no result URL returned by server", 1.0);
                Thread.sleep(4000);
                throw new Exception("Export error: No server result url returned");
            }
            
            reportStatus("Processing complete.  Displaying result.", 1);
            // Keeps the completion message visible briefly before the document opens and the
            // finally block closes the dialog.
            Thread.sleep(500);
            
            // The reply is trimmed and parsed as a URL, then opened in a new window. Text that is
            // not a valid URL throws and lands in the generic catch.
            applet.getAppletContext().showDocument(new URL(buf.toString().trim()), "_blank");
            
        } catch(InterruptedException ie) {
            // Interruption during any sleep stops the export here, but the finally block still
            // runs.
            ie.printStackTrace(System.out);
            return;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            // Closing the writer again after the normal close causes no error, and failures while
            // closing either stream are ignored.
            closeProgressDialog();
            try {
                if (writer!=null) {
                    writer.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (reader!=null) {
                    reader.close();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Writes one CELL element for a node. A value equal to NEGATIVE_INFINITY marks a missing value
     * and is written as "". A value of 3.5 gives name="3.5", and 1e7 gives "1.0E7" via
     * Double.toString.
     */
    private String formatCell(
        NodeInterface root, 
        String[] valueNames, 
        int[] valueIndexes,
        String[] optionalNames,
        String[] optionalTypes)
    {
        String line;
        double value;
        Object data;
        
        line=CELL_TAG;
        
        for (int i=0; i<valueNames.length; i++) {
            if (excludedNames.get(valueNames[i])==null) {
                value=root.getValue(valueIndexes[i]);
                if (value==Double.NEGATIVE_INFINITY) {
                    line+=(URL_IO.xmlEncode(attributeName(valueNames[i],""))+"=\"\" ");
                } else {
                    line+=(URL_IO.xmlEncode(attributeName(valueNames[i],""))+"=\""+value+"\" ");
                }
            }
        }
        
        for (int i=0; i<optionalNames.length; i++) {
            if (excludedNames.get(optionalNames[i])==null) {
                data=root.getData(optionalNames[i]);
                
                if (data!=null) {
                    // 'u' is the first letter of the url type. The data must then be an Integer
                    // image index, which hcData turns into a path, otherwise the cast throws
                    // ClassCastException.
                    if (optionalTypes[i].charAt(0)=='u') {
                        data=hcData.getNodeImagePath(((Integer)data).intValue());
                    } else if (!(data instanceof String) && (data.toString()==null)) {
                        data="";
                    }
                } else {
                    data="";
                }
                
                // Both the attribute name and the value are XML-encoded before being placed in
                // quotes.
                line+=(URL_IO.xmlEncode(attributeName(optionalNames[i],"x"))+"=\""+URL_IO.xmlEncode(data.toString())+"\" ");
            }
        }
        
        line+="/>";
        
        return line;
    }
    
    /**
     * Same output as formatCell, but every value is fetched from the applet by cell id and
     * attribute name.
     */
    private String formatCellById(
            String cid_str, 
            String[] valueNames, 
            int[] valueIndexes,
            String[] optionalNames,
            String[] optionalTypes)
    {
        
    	int cid;
    	try {
    	    // An id that is not a plain integer is cut at its first "." and parsed again, so
    	    // "42.0" gives 42. An id with no dot makes substring throw, because indexOf returns
    	    // -1.
    	    cid = Integer.parseInt(cid_str);
    	} catch (Exception ex) {
    		cid=Integer.parseInt(cid_str.substring(0,cid_str.indexOf(".")));
    	}
    		
        String line;
        double value;
        String data;
        
        line=CELL_TAG;
        
        for (int i=0; i<valueNames.length; i++) {
            if (excludedNames.get(valueNames[i])==null) {
                // Preset so that a failed lookup is written as "" and the remaining attributes are
                // still exported.
                value=Double.NEGATIVE_INFINITY;
                try{
                    value=applet.js_getCellValueforAttr(cid,valueNames[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (value==Double.NEGATIVE_INFINITY) {
                    line+=(URL_IO.xmlEncode(attributeName(valueNames[i],""))+"=\"\" ");
                } else {
                    line+=(URL_IO.xmlEncode(attributeName(valueNames[i],""))+"=\""+value+"\" ");
                }
            }
        }        
        for (int i=0; i<optionalNames.length; i++) {
            if (excludedNames.get(optionalNames[i])==null) {
                data=applet.js_getCellDataforAttr(cid,optionalNames[i]);
                
                // Through the page the field applet hands an image attribute as its URL already.
                if (data==null) {
                    data="";
                }
                
                line+=(URL_IO.xmlEncode(attributeName(optionalNames[i],"x"))+"=\""+URL_IO.xmlEncode(data.toString())+"\" ");
            }
        }
        
        line+="/>";
        
        return line;
    }
    
    /**
     * Writes the given nodes in array order. Progress is i/n/2, so with 4 cells it reports 0,
     * 0.125, 0.25 and 0.375. An empty array writes nothing, and cell numbers in the status text
     * start at 0.
     */
    private void writeCells(
        NodeInterface[] roots, 
            String[] valueNames, 
            int[] valueIndexes,
            String[] optionalNames,
            String[] optionalTypes)
    {
        String line;
        double progress;
        
        for (int i=0; i<roots.length; i++) {
            progress=(double)i/(double)roots.length/2;
            line=formatCell(roots[i], valueNames, valueIndexes, 
                optionalNames, optionalTypes);
            reportStatus("Sending cell "+i+" to the server", progress);
            if (debugEnabled) System.out.println(line);
            writer.println(line);
        }
    }
    
    private void writeCellIds(
        String[] cell_ids, 
            String[] valueNames, 
            int[] valueIndexes,
            String[] optionalNames,
            String[] optionalTypes)
    {
        String line;
        double progress;
        
        for (int i=0; i<cell_ids.length; i++) {
            progress=(double)i/(double)cell_ids.length/2;
            line=formatCellById(cell_ids[i], valueNames, valueIndexes, 
                optionalNames, optionalTypes);
            reportStatus("Sending cell "+i+" to the server", progress);
            if (debugEnabled) System.out.println(line);
            writer.println(line);
        }
    }
    
    
    /**
     * Depth-first walk where groups and auto-groups contribute only their children. currentLeaf is
     * threaded through each call and returned, so leaf numbers run 1 to leafCount in tree order.
     * With leafCount 10, the fifth leaf reports 0.25.
     */
    private int writeNodes(
        NodeInterface root, 
        String[] valueNames, int[] valueIndexes,
        String[] optionalNames, String[] optionalTypes,
        int leafCount, int currentLeaf, boolean visibleOnly
    )
    {
        String line;
        double progress;
        
        if (root==null) {
            return 0;
        }
        
        // Progress divides by leafCount only here at a leaf, and a leaf exists only when leafCount
        // is at least 1.
        if (!root.isGroup() && !root.isAutoGroup()) {
            currentLeaf++;
            
            progress=(double)currentLeaf/(double)leafCount/2;
            // With visibleOnly set, only tracked leaves are written, and hidden leaves never are.
            // The leaf still counts toward numbering and progress.
            if ((visibleOnly && !root.isTracked())
                || (visibleLeaves!=null && !visibleLeaves.contains(root))) {
                reportStatus("Skipping not visible cell "+currentLeaf, progress);
            } else {
                line=formatCell(root, valueNames, valueIndexes, 
                    optionalNames, optionalTypes);
                
                reportStatus("Sending cell "+currentLeaf+" to the server", progress);
                
                if (debugEnabled) System.out.println(line);
                writer.println(line);
            }
        } else {
            // Each child's returned count feeds the next child, which keeps numbering continuous
            // across subtrees.
            NodeInterface[]  children=root.getChildren();
                
            for (int i=0; i<children.length; i++) {
                currentLeaf=writeNodes(children[i], valueNames, 
                    valueIndexes, optionalNames, optionalTypes,
                    leafCount, currentLeaf, visibleOnly);
            }
        }
        
        return currentLeaf;
    }
    
    /**
     * Same walk as writeNodes, but with visibleOnly true only modified leaves are written and the
     * rest are skipped with a status update. visibleLeaves is not consulted here.
     */
    private int writeModifiedNodes(
        NodeInterface root, 
        String[] valueNames, 
        int[] valueIndexes,
        String[] optionalNames, 
        String[] optionalTypes,
        int leafCount, 
        int currentLeaf, 
        boolean visibleOnly
    )
    {
        String line;
        double progress;
        
        if (root==null) {
            return 0;
        }
        
        if (!root.isGroup() && !root.isAutoGroup()) {
            currentLeaf++;
            
            progress=(double)currentLeaf/(double)leafCount/2;
            // Unmodified leaves still advance currentLeaf, so progress reaches 0.5 at the last
            // leaf of the tree.
            if (visibleOnly && !root.isModified()) {
                    reportStatus("Skipping not visible cell "+currentLeaf, progress);
            } else {
                line=formatCell(root, valueNames, valueIndexes, 
                    optionalNames, optionalTypes);
                
                reportStatus("Sending cell "+currentLeaf+" to the server", progress);
                
                if (debugEnabled) System.out.println(line);
                writer.println(line);
            }
        } else {
            NodeInterface[]   children=root.getChildren();
            
            for (int i=0; i<children.length; i++) {
                currentLeaf=writeModifiedNodes(children[i], valueNames, 
                    valueIndexes, optionalNames, optionalTypes,
                    leafCount, currentLeaf, visibleOnly);
            }
        }
        
        return currentLeaf;
    }
    
    /**
     * With internal true, only tracked leaves count; otherwise every leaf counts, and groups count
     * only through their children. For a group with three leaves of which one is tracked, false
     * gives 3 and true gives 1.
     */
    public static int countLeaves(NodeInterface root, boolean internal)
    {
        if (root==null) {
            return 0;
        }
        
        if (root.isGroup() || root.isAutoGroup()) {
            NodeInterface[] children=root.getChildren();
            int result=0;
            
            for (int i=0; i<children.length; i++) {
                result+=countLeaves(children[i], internal);
            }
            
            return result;
        } else {
            if (!internal || (internal && root.isTracked())) {
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Same count as countLeaves but filtered by isModified when internal is true. A null root
     * counts 0.
     */
    public static int countModifiedLeaves(NodeInterface root, boolean internal)
    {
        if (root==null) {
            return 0;
        }
        
        if (root.isGroup() || root.isAutoGroup()) {
            NodeInterface[] children=root.getChildren();
            int result=0;
            
            for (int i=0; i<children.length; i++) {
                result+=countModifiedLeaves(children[i], internal);
            }
            
            return result;
        } else {
            if (!internal || (internal && root.isModified())) {
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Builds the opening of the document, with the date from Date.toString, the version and the
     * handling instructions. MAIL_TO and OPT_STR are omitted when their strings are null. DATA is
     * left open for the cell lines.
     */
    private String buildHeader()
    {
    return "<HC_EXPORT> <DATE value=\""+(new Date()).toString()+"\"/>"+
            "<HC_VERSION value=\""+VersionUtil.formatVersion(hcVersion)+"\"/>"+
            "<HANDLING_INSTRUCTIONS>"+
            "<EXPORT_OPT value=\""+URL_IO.xmlEncode(exportOption)+"\"/>"+
            "<EXPORT_FMT value=\""+URL_IO.xmlEncode(exportFormat)+"\"/>"+
            ((mailTo!=null)?("<MAIL_TO value=\""+URL_IO.xmlEncode(mailTo)+"\"/>"):"")+
            ((optionString!=null)?("<OPT_STR value=\""+URL_IO.xmlEncode(optionString)+"\"/>"):"")+
          "</HANDLING_INSTRUCTIONS>"+
        "<DATA>";
    }
    
}
