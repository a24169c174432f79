package fenrevel;

import java.awt.Color;
import java.awt.Rectangle;

public class Node implements NodeInterface {
	
	/**
	 * Ids come from one static counter shared by every Node, so they follow construction order
	 * starting at 0.
	 */
	static int nextId = 0;
	int hcNodeId ;
	public int getHcNodeId() {
		return hcNodeId ;
	}
	
	GroupNode parent = null ;
	Rectangle shape = null ;
	boolean colorSet = false ;
	Color    color = null ;
	int      state = 0 ;
	double   size = 0 ;
	double   clusterLevel = 0 ; 
	boolean  highlighted = false ;	
	FastHashtable 	dataTable ;
	/** array of values */
	double[]        values;
	/** value names */
	String[] valueNames;
	
	/** Ref back to the TreeMapData */
	TreeMapData treeData ;
	
	/** lists title, size, cluster level, shape and values */
	public String toString() {
    	String retStr = getData("TITLE") + ": sz=" + size + " cl=" + clusterLevel 
						  + " " + shape + " ";
    	// Values are listed with a trailing comma after each one.
    	if (values != null) for (int i=0; i < values.length; i++) retStr += values[i] + ","; 
    	else retStr += "<none>";
    	return retStr ;
    }

	/** implmentation of NodeInterface */
	public Rectangle getShape() { return shape ; }
	
	/** implmentation of NodeInterface */
	public Object getData(String tag) {
		return dataTable.get(tag) ;
	}
		
	/** sets the color and marks it as set */
	public void setColor(Color c) {
		color = c ;
		colorSet = true ;
	}
	
	public void resetColor() {
		color = null ;
		colorSet = false ;
	}
	
	public void putData(String tag, Object value) {
		dataTable.put(tag, value) ;
	}
	
	public void removeData(String tag) {
		dataTable.remove(tag) ;
	}

	/** implementation of NodeInterface */
	public NodeInterface getParent() { return parent ; }
	
	/** implementation of NodeInterface */
	public NodeInterface[] getChildren() { return null ; }
	
	public int getLeafCount() { return 0 ; }
	
	/** implementation of NodeInterface */
	public boolean isTracked() {
		return dataTable.get("_TRACK_IMG")!= null || dataTable.get("_TRACK_COL")!= null;
	}
	
	/** implementation of NodeInterface */
	public boolean isModified() {
		if (dataTable.get("_MODIFIED_FLAG") != null) {
			// Only the exact string "true" counts as modified; any other stored value gives false.
			return "true".equals(dataTable.get("_MODIFIED_FLAG"));
		} else {
			return false;
		}
	}

	public boolean isGroup() { return false ; }

	public boolean isAutoGroup() { return false ; }
	
	/** only returns non-null for custom group nodes **/
	public String getGroupDefName() {return null;}

	public boolean isInTree() { return parent != null; }	
	
	/** implementation of NodeInterface */
    public int getValueIndex(String name) {
    	return treeData.getDataValueIndex(name, null);
    }
    
    /** Implementation of NodeInterface:
     *  returns Double.NEGATIVE_INFINITY if it doesn't have a value for this index
     */
    public double getValue(int index) {
    	if (values != null 
    	    && index >= 0 && index < values.length) {
    		return values[index];
    	} else {
    		// NEGATIVE_INFINITY is the "no value" marker; color maps test for it and use their
    		// fallback color.
    		return Double.NEGATIVE_INFINITY;
    	}
    }
    
    /** Implementation of NodeInterface */
    public double getValue(String name) {
        return getValue( getValueIndex(name) );
    }
    
    
    /** Implementation of NodeInterface */
    public void setValue(int index, double val) {
    	// An out-of-range index, including one from an unknown name, is ignored. Unlike getValue,
    	// this needs values to be non-null.
    	if (index >= 0 && index < values.length) {
			values[index] =  val;
    	}
    }
    
    /** Implementation of NodeInterface */
    public void setValue(String name, double val) {
    	setValue( getValueIndex(name), val);
    }
    
	public Node(FastHashtable dataTable, double[] values, String[] valueNames, TreeMapData treeData) {
		
		hcNodeId = nextId++ ;

		this.dataTable = dataTable ;
		this.values = values ;
		this.valueNames = valueNames;
		this.treeData = treeData;
		
		// Starts as an empty rectangle at the origin, so getShape is non-null right after
		// construction.
		shape = new Rectangle(0, 0, 0, 0) ;
	}
	
	
	public void setName(String name) {
		dataTable.remove("TITLE") ;
		dataTable.put("TITLE", name) ;
	}
	
	public void setDescription(String description) {
		dataTable.remove("DESC") ;
		dataTable.put("DESC", description) ;
	}

	/** true if title and values equal those of the other node */
	public boolean equals(Node node) {
		boolean differ = false;
		if (!this.getData("TITLE").equals(node.getData("TITLE")))
			differ = true;
		// The same array, or both null, counts as equal without checking elements.
		if (!differ && this.values != node.values) {
			if (this.values == null || node.values == null
			    || this.values.length != node.values.length) {
				differ = true;
			} else {
				for (int i=0; i<this.values.length; i++) {
					if (this.values[i] != node.getValue(i)) {
						differ = true;
						break;
					}
				}
			}
		}
		return !differ;
	}
	
	/**
	 * A constant hash stays consistent with any equality, but every node falls into the same
	 * bucket.
	 */
	public int hashCode() {
		// no own hashCode implementation
		return 0;
	}

} // Node
