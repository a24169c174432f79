/*
 * Hosts a row of support elements (filters, status bar, text, mouse-over boxes, sliders and
 * others) inside an AWT applet, paints them and routes mouse, key, list and PostOffice messages to
 * them. It also bridges to a field applet in the same page: most query methods build a JSON
 * argument, quote it with toJsString, run it through JSObject.eval on the page and parse the
 * returned text. There are two start-up paths. Without a field_applet_id parameter, init parses
 * parameters and waits for a FieldInitializedMessage, which runs finishInit and then
 * finishSliderInit with the field's data interface. With that parameter, page script calls
 * js_initialize, which runs the same two steps with no data interface and subscribes to page
 * events. The elements vector, the settings table, the image cache, the media tracker and the
 * readiness flags are shared by all of these steps, and finishInit has to run before anything that
 * loads images.
 */
package fenrevel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import netscape.javascript.JSObject;

import postoffice.ChangeCategoryMessage;
import postoffice.FieldInitializedMessage;
import postoffice.HCDataMessage;
import postoffice.HCUpdateMessage;
import postoffice.HoneycombAppletMessage;
import postoffice.PostOffice;

public class SupportApplet extends Applet implements HoneycombApplet, ImageStripHost
{
  /**
   * Copied from Statics.INSTRUMENT when the applet is constructed; it only gates console tracing.
   */
  public boolean DEBUG = Statics.INSTRUMENT;
  /**
   * Set to true by parseParameters when both applet.width and applet.height are positive, and only
   * after the applet has been resized to them.
   */
  public boolean overrideAppletDim = false;
  /**
   * Parsed from the HCVersion parameter. It is handed to each element's generateControls and to
   * FieldApplet.parseVersion when the mouse-over settings are read.
   */
  private int[] hcVersion;
  /**
   * The PostOffice group used for every subscribe call. It is replaced by applet.group, or by the
   * page value that a "JSObject." reference resolves to, and falls back to this literal when that
   * value is null.
   */
  public String applet_group = "$#*!";
  /**
   * Filled from applet.ID by parseParameters. The page event handlers compare it with the id
   * prefix of an incoming filter name, and it opens every subscription string sent to the page.
   */
  private String appletId = null;
  /**
   * Overridden by the sae.deselect_all.text parameter when that parameter is present.
   */
  String deselectAllText  = "- Deselect All -";

  private String fieldAppletId = null; // the id of the fieldapplet parent that this applet will represent.
  /**
   * Decides in init which start-up path runs; it becomes true only when field_applet_id is
   * present.
   */
  private boolean fieldAppletIdSet  = false;
  
  /**
   * All cached images share this tracker id, so makeImage's wait on it also covers any cached
   * image still loading.
   */
  private static final int CACHED_IMAGE_ID = 1;
  // first tracker id of the mouse-over image strip, above those of the other images
  private static final int MO_STRIP_IMAGE_ID = 10;
  
  /**
   * Maps an image name to its Image. loadImage fills it only when asked to cache, stop flushes
   * every entry and destroy clears it.
   */
  FastHashtable imageCache = new FastHashtable();
  /**
   * Holds fonts, mouse-over sizes, colours, images, layouts and the image strip under string or
   * Statics keys. Elements read it through getParam, and destroy disposes the strip stored here.
   */
  FastHashtable settings = new FastHashtable();
  /**
   * SupportAppletElement instances in creation order. That order sets paint order and decides
   * which element wins in the loops that stop at the first match.
   */
  FastVector elements = new FastVector(10,10);
  FastHashtable reservedTable = new FastHashtable(9);

  /**
   * Records the size last forced by resizeApplet.
   */
  Dimension appletSize = null;
  /**
   * Loaded by loadAppearance under tracker id 0 and passed to every element before it is added.
   */
  Image backgroundImage;
  /**
   * Created in finishInit. Nothing may load images through loadImage before that point.
   */
  MediaTracker mediaTracker;
  Color borderColor = null;
  Color titleColor = Color.black;
  String titleText = null;
  Font titleFont = null;
  Point titlePosition = null;
  /**
   * controlsReady gates everything in update except the background fill. initStarted makes a
   * second js_initialize a no-op. slidersReady decides whether a FieldInitializedMessage starts
   * the applet or only passes data along.
   */
  boolean controlsReady = false;
  boolean appletStarted = false;
  boolean initStarted   = false;
  boolean initReady = false;
  boolean slidersReady = false;
  boolean running = false;
  /**
   * Counts the SAE_Slider names that finishInit met, which it defers instead of building;
   * finishSliderInit uses the count as its loop bound.
   */
  int sliderCount = 0;

  // data interface of the fieldApplet; stays null when initialized through javascript
  private HCDataInterface dataInterface = null;
  
  public HCDataInterface getHCDataInterface(){return dataInterface;}

  
	/**
	 * The event text must be JSON with eventData.filterName in the form "appletId;filterName". For
	 * example, "sa1;Region" reaching applet sa1 calls updateLinkedFilters("Region"). Events for
	 * other applets are skipped, and any parse or split failure is swallowed silently.
	 */
	public void js_updateLinkedFilters(Object jsEvent) {
		try {
			JSONObject json = new JSONObject(jsEvent.toString());
			String filtername = json.getJSONObject("eventData").getString("filterName");
			String[] namearray = filtername.split(";");
			if(appletId.equals(namearray[0])) {
				updateLinkedFilters(namearray[1]);
			}
		} catch(Exception e) {
			// malformed event data is ignored
		}
	}
	
	
	/**
	 * Only the first SAE_StatusBar in elements gets the event. The applet repaints only when the
	 * bar reports that its text changed.
	 */
	public void js_updateStatus(Object jsEvent) {
		
		try {
			boolean repaint = false;
			for (int i=0;i < elements.size(); i++) {
			SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
				if(e instanceof SAE_StatusBar) {
					repaint = ((SAE_StatusBar)e).updateStatus(jsEvent);
					break;
				}
			}
			if (repaint) {repaint();}
		
	} catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * update cell mobox
 */

 public void js_updateCellMobox() {
	 	
	 // Asks only the first SAE_MouseOver to refresh its cell box, and repaints only when that
	 // element reports a change.
	 try {
			boolean repaint = false;
			for (int i=0;i < elements.size(); i++) {
			SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
				if(e instanceof SAE_MouseOver) {
					repaint = ((SAE_MouseOver)e).updateCellMobox();
					break;
				}
			}
			if (repaint) {repaint();}
		
	} catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * update group mobox
 */

public void js_updateGroupMobox(Object jsEvent) {
	 	
	// Same pattern as the cell box, but the page event is passed to the first SAE_MouseOver's
	// group-box update.
	try {
		boolean repaint = false;
		for (int i=0;i < elements.size(); i++) {
		SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
			if(e instanceof SAE_MouseOver) {
				repaint = ((SAE_MouseOver)e).updateGroupMobox(jsEvent);
				break;
			}
		}
		if (repaint) {repaint();}
	} catch(Exception e) {
		e.printStackTrace();
	}
}


	/**
	 * The state argument picks which page setter receives the matching name from the message: 1
	 * group, 2 size, 4 color, 8 celltext. Any other value, including a sum such as 3, sends
	 * nothing. Names are quoted by toJsString before they are embedded in the eval text.
	 */
	public synchronized void setGSCText (ChangeCategoryMessage message , int state) {
		
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		String name = null;
		if (state == 1) {
			name = message.groupName;
			win.eval("document." + fieldAppletId + ".setNewGroupData(" + toJsString(name) + ")");
		} else if (state == 2) {
			name = message.sizeName;
			win.eval("document." + fieldAppletId + ".setNewSizeData(" + toJsString(name) + ")");
		} else if (state == 4) {
			name = message.colorName;
			win.eval("document." + fieldAppletId + ".setNewColorData(" + toJsString(name) + ")");
		} else if (state == 8) {
			name = message.celltextName;
			win.eval("document." + fieldAppletId + ".setNewCelltextData(" + toJsString(name) + ")");
		}

	}

  /**
   * Sends {"nodeId":cellID,"attrName":attrName} to the page's getCellValueforAttr and parses the
   * reply as a double. Any failure, such as a script error, a null reply or non-numeric text,
   * returns Double.NEGATIVE_INFINITY.
   */
  public double js_getCellValueforAttr(int cellID,String attrName) {
	  double result = Double.NEGATIVE_INFINITY;
	  
	  try {
		  netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		  
		  JSONObject json = new JSONObject();
		  try {
			  json.put("nodeId",cellID);
			  json.put("attrName",attrName);
		  } catch(Exception e) {
			  e.printStackTrace();
		  }
		  
		  // The JSON travels as a quoted string literal, so the page function receives text, not
		  // an object.
		  String tmp = win.eval("document." + fieldAppletId + ".getCellValueforAttr(" + toJsString(json) + ")").toString();
		  result = Double.parseDouble(tmp);
		  
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  
  return result;
  }

  /**
   * Same request as js_getCellValueforAttr, but the reply text is returned as it is. A null reply
   * fails at toString and the method returns null.
   */
  public String js_getCellDataforAttr(int cellID,String attrName) {

	  String result = null;

	  try {
		  JSObject win = JSObject.getWindow(this);

		  JSONObject json = new JSONObject();
		  try {
			  json.put("nodeId", cellID);
			  json.put("attrName",attrName);
		  } catch(Exception e) {
			  e.printStackTrace();
		  }  
		  
		  Object o = win.eval("document." + fieldAppletId + ".getCellDataforAttr(" + toJsString(json) + ")");
		  result = o.toString();
	  } catch (Exception e) {
		  e.printStackTrace();
	  }	
  return result;
  }
  
  /**
   * String-id variant. It calls the page's getCellDataforAttr, not getCellValueforAttr, and parses
   * that text as a double. The same NEGATIVE_INFINITY result marks any failure.
   */
  public double getCellValueforAttr(String nodeId, String attrName) {
      double result = Double.NEGATIVE_INFINITY;
      try {
    	  JSObject win = JSObject.getWindow(this);
          
          JSONObject json = new JSONObject();
          try {
          	json.put("nodeId",nodeId);
          	json.put("attrName",attrName);
          } catch(Exception e) {
          	e.printStackTrace();
          }

          String tmp = win.eval("document." + fieldAppletId + ".getCellDataforAttr(" + toJsString(json) + ")").toString();
          result = Double.parseDouble(tmp);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return result;
  }

  /**
   * Returns the raw reply of the page's getCellDataforAttr for a string node id, or null on any
   * failure.
   */
  public String getCellDataforAttr(String nodeId, String attrName) {
      String result = null;
      try {
          JSObject win = JSObject.getWindow(this);

          JSONObject json = new JSONObject();
          try {
          	json.put("nodeId",nodeId);
          	json.put("attrName",attrName);
          } catch(Exception e) {
          	e.printStackTrace();
          }
          
          result = win.eval("document." + fieldAppletId + ".getCellDataforAttr(" + toJsString(json) + ")").toString();
      	} catch (Exception e) {
      		e.printStackTrace();
      	}
      return result;
  }
  
  
  /**
   * Sends the node id, both coordinates and the attribute name. The result is true only when the
   * reply's text is exactly "true"; any other text or any failure gives false.
   */
  public boolean isEnumerated(String nodeId, int xCoord, int yCoord, String attrName) {
	    boolean result = false;
	    try {
	        JSObject win = JSObject.getWindow(this);
	        JSONObject json = new JSONObject();
	        try {
	        	json.put("nodeId",nodeId);
	        	json.put("x-coord",xCoord);
	        	json.put("y-coord",yCoord);
	        	json.put("attrName",attrName);
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
	        String tmp = win.eval("document." + fieldAppletId + ".isEnumerated(" + toJsString(json) + ")").toString();
	        result = "true".equals(tmp)? true:false;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
  }
  
  /**
   * The reply must be integer text. A reply such as "3.0" fails Integer.parseInt and, like any
   * other failure, returns null.
   */
  public Number getEnumerationMapping(String nodeId, int xCoord, int yCoord, String attrName) {
	  Integer result = null;
	  try {
	      JSObject win = JSObject.getWindow(this);
	      JSONObject json = new JSONObject();
	      try {
	      	json.put("nodeId",nodeId);
	      	json.put("x-coord",xCoord);
	      	json.put("y-coord",yCoord);
	      	json.put("attrName",attrName);
	      } catch(Exception e) {
	      	e.printStackTrace();
	      }
	      String tmp = win.eval("document." + fieldAppletId + ".getEnumerationMapping(" + toJsString(json) + ")").toString();
	      result = Integer.parseInt(tmp);
	      
	  } catch (Exception e) {
	      e.printStackTrace();
	  }
	  return result;
}
  
  /**
   * Group lookup keyed by coordinates only. The page's getGroupDataforAttr text is parsed as a
   * double, with NEGATIVE_INFINITY on failure.
   */
  public double getGroupValueforAttr(int xCoord,int yCoord, String attrName) {
      double result = Double.NEGATIVE_INFINITY;
      try {
          JSObject win = JSObject.getWindow(this);
          JSONObject json = new JSONObject();
          try {
          	json.put("x-coord",xCoord);
          	json.put("y-coord",yCoord);
          	json.put("attrName",attrName);
          } catch(Exception e) {
          	e.printStackTrace();
          }
          String tmp = win.eval("document." + fieldAppletId + ".getGroupDataforAttr(" + toJsString(json) + ")").toString();
          result = Double.parseDouble(tmp);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return result;
}
  
  /**
   * Returns the raw text of the group reply for these coordinates, or null on failure.
   */
  public String getGroupDataforAttr(int xCoord, int yCoord, String attrName) {
      String result = null;
      try {
          JSObject win = JSObject.getWindow(this);
          JSONObject json = new JSONObject();
          try {
          	json.put("x-coord",xCoord);
          	json.put("y-coord",yCoord);
          	json.put("attrName",attrName);
          } catch(Exception e) {
          	e.printStackTrace();
          }         
          result = win.eval("document." + fieldAppletId + ".getGroupDataforAttr(" + toJsString(json) + ")").toString();
      	} catch (Exception e) {
      		e.printStackTrace();
      	}
      return result;
  }
  
  
  // nodeId is a cell id, or "GROUP_NODE" for a group
  public Rectangle getNodeShape(String nodeId, int xCoord, int yCoord) {
	  // Coordinates go into the request only for the "GROUP_NODE" id. The reply must be JSON with
	  // width and height, and the rectangle takes its position from the arguments, not from the
	  // page. Any failure yields null.
	  try {
		  JSObject win = JSObject.getWindow(this);
		  JSONObject json = new JSONObject();
		  boolean group = "GROUP_NODE".equals(nodeId)? true:false;
		  try {
			  if(group) {
				  json.put("x-coord",xCoord);
				  json.put("y-coord",yCoord);
			  }
			  json.put("nodeId",nodeId);
		  } catch(Exception e) {
			  e.printStackTrace();
		  }
		  
		  Object o = win.eval("document." + fieldAppletId + ".getNodeShape(" + toJsString(json) + ")");
		  JSONObject result = new JSONObject(o.toString());
		  int width  = result.getInt("width");
		  int height = result.getInt("height");
		  return new Rectangle(xCoord,yCoord,width,height);
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  return null;
  }
  
  
  /**
   * Sends a group request (with coordinates) for "GROUP_NODE" and a cell request otherwise. A null
   * reply gives null rather than failing.
   */
  public String getNodeDataforAttr(String nodeId, int xCoord, int yCoord, String attrName) {
      String result 	= null;
      Object  tmp 		= null;
      try {
          JSObject win = JSObject.getWindow(this);
          JSONObject json = new JSONObject();
          boolean group = "GROUP_NODE".equals(nodeId)? true:false;
          try {
          	if(group) {
              	json.put("x-coord",xCoord);
              	json.put("y-coord",yCoord);
            }
            json.put("nodeId",nodeId);
          	json.put("attrName",attrName);
          } catch(Exception e) {
          	e.printStackTrace();
          }
          if(group) {
        	  tmp = win.eval("document." + fieldAppletId + ".getGroupDataforAttr(" + toJsString(json) + ")");
          } else {
        	  tmp = win.eval("document." + fieldAppletId + ".getCellDataforAttr(" + toJsString(json) + ")");
          }
          if(tmp != null) {
        	  result = tmp.toString();
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return result;
  }

  
  /**
   * The page returns a JSON array as text. Each entry is turned into a string, so numeric ids
   * become their decimal text. Any failure returns null.
   */
  public String[] js_getAllCellIds() {
      String[] result = null;
      try {
      	JSObject win = JSObject.getWindow(this);
      	
      	JSONArray json = null;
      	Object o = win.eval("document." + fieldAppletId + ".getAllCellIds()");
      	json = new JSONArray(o.toString());
      	result = new String[json.length()];
      	for(int i=0;i<json.length();i++) {
      		result[i] = json.get(i).toString();
      	}
     } catch (Exception e) {
     	e.printStackTrace();
     }
  return result;
}

    /**
     * Same array handling as js_getAllCellIds, applied to the page's visible-cell list.
     */
    public String[] js_getVisibleCellIds() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getVisibleCellIds()");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
  }

    /**
     * The group id is wrapped in single quotes directly, without toJsString, because an int has no
     * characters that need escaping.
     */
    public String[] js_getGroupCellIds(int groupID) {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getGroupCellIds(" + "'" +groupID+ "')");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
  }
    
    /**
     * Parses the page's tracked-cell JSON array into strings, or returns null on failure.
     */
    public String[] js_getTrackedCellIds() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getTrackedCellIds()");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
  	}

    /**
     * Same parsing for cells that are both visible and tracked.
     */
    public String[] js_getVisibleTrackedCellIds() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getVisibleTrackedCellIds()");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
    }
		
    /**
     * Same parsing for the page's modified-cell list.
     */
    public String[] js_getModifiedCellIds() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getModifiedCellIds()");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
    }

    /**
     * Same parsing for cells that are both visible and modified.
     */
    public String[] js_getVisibleModifiedCellIds() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	JSONArray json = null;
        	Object o = win.eval("document." + fieldAppletId + ".getVisibleModifiedCellIds()");
        	json = new JSONArray(o.toString());
        	result = new String[json.length()];
        	for(int i=0;i<json.length();i++) {
        		result[i] = json.get(i).toString();
        	}
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
    }

    /**
     * Returns the reply's text, or null when the page returns null or the call fails.
     */
    public String js_getMouseOverCellId() {
        String result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	Object o = win.eval("document." + fieldAppletId + ".getMouseOverCellId()");
        	result = o.toString();
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
    }

	/**
	 * The page answers with one ';'-separated string. For example, "Sales;Profit" becomes
	 * {"Sales","Profit"}.
	 */
	public String[] js_getValueNames() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	Object o = win.eval("document." + fieldAppletId + ".getValueNames()");
        	result = o.toString().split(";");
       } catch (Exception e) {
       	e.printStackTrace();
       }
    return result;
    }

	/**
	 * Splits the page's ';'-joined optional names in the same way, or returns null on failure.
	 */
	public String[] js_getOptionalNames() {
        String[] result = null;
        try {
        	JSObject win = JSObject.getWindow(this);
        	
        	Object o = win.eval("document." + fieldAppletId + ".getOptionalNames()");
        	result = o.toString().split(";");
       } catch (Exception e) {
       	e.printStackTrace();
       }
		return result;
	}
  
  /**
   * Returns null for a key that was never put into settings.
   */
  public Object getParam(Object param) {return settings.get(param);}

	/**
	 * Integer.parseInt is tried first; a reply such as "12.0" fails it, is cut at the '.' and
	 * parses as 12. A script failure, or text that has no '.' and still does not parse, propagates
	 * to the caller.
	 */
	public synchronized int countVisibleCells() {
		int result = 0;
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		Object o = win.eval("document." + fieldAppletId + ".countVisibleCells()");
		String temp;
		temp = o.toString();
		try {
			result = Integer.parseInt(temp);
		} catch(NumberFormatException nfe) {
			temp = temp.substring(0, temp.indexOf("."));
			result = Integer.parseInt(temp);
		}
		return result;
	}

	/**
	 * Same two-step integer parsing as countVisibleCells, applied to the page's total cell count.
	 */
	public synchronized int countAllCells() {
		int result = 0;
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		Object o = win.eval("document." + fieldAppletId + ".countAllCells()");
		String temp;
		temp = o.toString();
		
		try {
			result = Integer.parseInt(temp);
		} catch (NumberFormatException nfe) {
			temp = temp.substring(0, temp.indexOf("."));
			result = Integer.parseInt(temp);
		}
		return result;
	}

	/**
	 * Calls toString on the reply directly, so a null reply or a script error reaches the caller
	 * as an exception.
	 */
	public String getCurrentSizeValue() {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		return win.eval("document." + fieldAppletId + ".getCurrentSizeValue()").toString();
	}

	public String getCurrentColorValue() {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		return win.eval("document." + fieldAppletId + ".getCurrentColorValue()").toString();
	}

	/**
	 * Purely local; no page call is made.
	 */
	public boolean isGroup(String nodeId) {
	      return "GROUP_NODE".equals(nodeId)? true : false;
	  }

	/**
	 * A failure while building the JSON returns false before the page is asked. Otherwise the
	 * result is true only for the reply text "true".
	 */
	public boolean hasDataType(String attrName, int xCoord, int yCoord){
		JSONObject json = new JSONObject();
        try {
        	json.put("attrName",attrName);
        	json.put("x-coord",xCoord);
        	json.put("y-coord",yCoord);
        } catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		String temp = win.eval("document." + fieldAppletId + ".hasDataType(" + toJsString(json) + ")").toString();
		return "true".equals(temp)? true:false;
	}
	
	/**
	 * Only attrName is sent to the page. A decimal reply such as "2.0" is cut at the '.' and gives
	 * 2.
	 */
	public synchronized int getDataType(String name, String attrName) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		String tempString = win.eval("document." + fieldAppletId + ".getDataType(" + toJsString(attrName) + ")").toString();
		try {
			return Integer.parseInt(tempString);
		} catch (NumberFormatException nfe) {
			tempString = tempString.substring(0,tempString.indexOf("."));
			return Integer.parseInt(tempString);
		}
	}

	/**
	 * Expects "min;max" text. For example, "0;100" gives {0.0, 100.0}. A null reply gives null,
	 * and a reply with fewer than two fields throws.
	 */
	public synchronized double[] getMinMaxRanges(String name, String attrName) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		Object o = win.eval("document." + fieldAppletId + ".getMinMaxRanges(" + toJsString(attrName) + ")");
		double[] retval = null;
		if (o != null) {
			retval = new double[2];
			String tempString = o.toString();
			String [] tempVals = tempString.split(";");
			retval[0] = Double.parseDouble(tempVals[0]);
			retval[1] = Double.parseDouble(tempVals [1]);
		}
		return retval;
	}

	/**
	 * Splits the ';'-joined reply, or returns null when the page returns null.
	 */
	public synchronized String [] getDefaultEnumerations(String name, String attrName) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		Object o = win.eval("document." + fieldAppletId + ".getDefaultEnumerations(" + toJsString(attrName) + ")");
		String [] retval = null;
		if (o != null) {
			String tempString = o.toString();
			 retval = tempString.split(";");
		}
		return retval;
	}

	/**
	 * Same splitting for the enumerations the page currently shows.
	 */
	public synchronized String [] getVisibleEnumerations(String name, String attrName) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		Object o = win.eval("document." + fieldAppletId + ".getVisibleEnumerations(" + toJsString(attrName) + ")");
		String [] retval = null;
		if (o != null) {
			String tempString = o.toString();			
			retval = tempString.split(";");
		}
		return retval;
	}

	/**
	 * Hands the spec text to the page quoted; nothing is returned or checked.
	 */
	public synchronized void applyControlSpec(String name, String spec) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		win.eval("document." + fieldAppletId + ".applyControlSpec(" + toJsString(spec) + ")");
	}

	/**
	 * The constraints map is stored under "constraint" beside the attribute name. A JSON build
	 * failure returns null before any page call.
	 */
	public synchronized String [] getEnumerationsWithConstraint(String name, String attrName, HashMap constraints) {
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		JSONObject json = new JSONObject();
        try {
        	json.put("attrName",attrName);
        	json.put("constraint",constraints);
        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }
		Object o = win.eval("document." + fieldAppletId + ".getEnumerationsWithConstraint(" + toJsString(json) + ")");
		String [] retval = null;
		if (o != null) {
			String tempString = o.toString();
			retval = tempString.split(";");
		}
		return retval;
	}
	
	/**
	 * Start-up path used when field_applet_id is set. It parses parameters, builds the elements,
	 * then the sliders (with a null data interface, since no FieldInitializedMessage has supplied
	 * one), fills the elements from the page, and subscribes to page events for status, linked
	 * filters and mouse-over. It is synchronized and guarded by initStarted, so a repeated call
	 * does nothing.
	 */
	public synchronized void js_initialize() {

		if (initStarted) return;

		SupportAppletElement element;
		parseParameters();
		finishInit();

		// Skipped when a FieldInitializedMessage has already built the sliders.
		if(!slidersReady) {
			finishSliderInit();
		}

		/** set up js_updateStatus before the walk below, so the redraws of the starting filters reach the status bar **/
		String updateStatus = getParameter("status");
		// The subscription sent to the page is the ';'-joined triple of this applet's id, the page
		// event name and the handler name. For example, "sa1;RedrawTreemapEvent;updateStatus".
		if (updateStatus != null) {
			netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
			updateStatus = appletId + ";RedrawTreemapEvent;" + "updateStatus";
			try {
				win.eval("document." + fieldAppletId + ".subscribe(" + toJsString(updateStatus) + ")");
			} catch(Exception ex) {
					ex.printStackTrace();
			}
		}

		// Filter indicators and the status bar get receivePOmessage(null) to fill themselves from
		// current data. A repaint is requested for every element except a frozen mouse-over box,
		// and a failing element does not stop the loop.
		for (int i =0;i < elements.size(); i++) {
			element = (SupportAppletElement)elements.elementAt(i);
			// don't update mobox if it's frozen

			boolean updateAfterInit = true;
			if (element instanceof SAE_MouseOver) {
				if(((SAE_MouseOver)element).isMoboxFrozen()) {
					updateAfterInit = false;
				}
			}

			if (updateAfterInit) {
				if(element instanceof SAE_FilterIndicatorWithID || element instanceof SAE_FilterIndicator ||element instanceof SAE_StatusBar) {
					try {
						element.receivePOmessage(null);
					} catch(Exception e) {e.printStackTrace();}
				}
				repaint();
			}
		}

		// Field updates (HCUpdateMessage, the only code with bit 0x400) reach the elements through
		// the PostOffice in this mode too, and the FieldInitializedMessage it kept gives live data
		// loading the field's data at once.
		PostOffice.subscribe(this, 0x400 | FieldInitializedMessage.CODE, applet_group);

		/** set up js_updateLinkedFilters **/
		String subscribeFilter = getParameter("sae_linked_filters");
		
		// Only the presence of sae_linked_filters matters here; the subscription text is always
		// built from the applet id.
		if (subscribeFilter != null) {
			netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
			
			subscribeFilter = appletId + ";ChangeFilterEvent;" + "updateLinkedFilters";
			
			try {
				win.eval("document." + fieldAppletId + ".subscribe(" + toJsString(subscribeFilter) + ")");
			} catch(Exception ex) {
					ex.printStackTrace();
			}
		}
		
		/** set up js_updateCellMobox **/
		/** set up js_updateGroupMobox **/
		String updateMouseover = getParameter("mouseover");
		// Both mouse-over subscriptions are sent in the same try block, so if the cell
		// subscription fails the group subscription is not attempted.
		if (updateMouseover != null) {
			netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
			
			String CellMobox = appletId + ";MouseOverCellEvent;" + "updateCellMobox";
			String GroupMobox = appletId + ";MouseOverGroupEvent;" + "updateGroupMobox";
			
			try {
				win.eval("document." + fieldAppletId + ".subscribe(" + toJsString(CellMobox) + ")");
				win.eval("document." + fieldAppletId + ".subscribe(" + toJsString(GroupMobox) + ")");
			} catch(Exception ex) {
					ex.printStackTrace();
			}
		}
	}

	//returns the group of an applet, given it's parameter name
	public String js_getAppletGroup(String appletName) {
		JSObject win = JSObject.getWindow(this);
		String result = "";
		try {
			// The applet is looked up by name through document[...], with the name quoted.
			// Failures return an empty string.
			result = win.eval("document[" + toJsString(appletName) + "].getGroup()").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//returns the the state of an applet, given it's parameter name
	public Object[] js_getAppletState(String appletName) {
		// A request for this applet's own id is answered by getState without touching the page.
		// The field applet's reply is converted with the field-specific converter and any other
		// applet's with the generic one. Failures return null.
		JSObject win = JSObject.getWindow(this);
		Object result = null;
		Object[] state = null;
		if (appletName.equals(this.getID())) return getState();
		try {
			result = win.eval("document[" + toJsString(appletName) + "].getAppletState();");
			if(appletName.equals(getFieldAppletID())) {
				state = Statics.jsonToFieldState(result);
			} else {
				state = Statics.jsonToState(result);
				 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * The mirror of js_getAppletState: the states are converted to JSON with the field or generic
	 * converter, sent as quoted text, and the page's reply is turned into a string list.
	 */
	public String[] js_setAppletState(String appletName, Object[] o) {
		JSObject win = JSObject.getWindow(this);
		String[] result = null;
		try {

			JSONArray json = null;

			if(appletName.equals(getFieldAppletID())) {
				json = Statics.fieldStateToJSON(o);
			} else {
				json = Statics.stateToJSON(o);
			}
			Object tmp = null;
			tmp = win.eval("document[" + toJsString(appletName) + "].setAppletState(" + toJsString(json) + ")");
			result = Statics.toList(tmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the named applet's id as text, or null when the lookup or the call fails.
	 */
	public String js_getAppletID(String appletName) {
		JSObject win = JSObject.getWindow(this);
		try {
			return win.eval("document[" + toJsString(appletName) + "].getID()").toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * True only when the named applet's started() reply reads exactly "true"; failures give false.
	 */
	public boolean js_appletStarted(String appletName) {
		JSObject win = JSObject.getWindow(this);
		try {
			return ("true".equals(win.eval("document[" + toJsString(appletName) + "].started()").toString()));			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * The reply may already be a String array, which is returned directly; anything else goes
	 * through Statics.toList.
	 */
	public String[] js_setJSState(String appletName, String state) {
		String[] result = null;
		JSObject win = JSObject.getWindow(this);
		try {
			Object o = win.eval("document[" + toJsString(appletName) + "].setJSState(" + toJsString(state) + ")");
			result = o instanceof String[] ? (String[]) o : Statics.toList(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Returns null both for a null reply and for a failed call.
	 */
	public String js_getPreviousNodeId() {
		JSObject win = JSObject.getWindow(this);
		String previousNode = null;
		try {
			Object p = win.eval("document." + fieldAppletId + ".getPreviousNodeId()");
			if(p != null) {
				previousNode = p.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return previousNode;
	}
	  
	public String getGroup()          {return applet_group;}
	public String getID()             {return appletId;}
	/**
	 * This function returns the applet ID for the field applet that this
	 * support applet represents. Note that it may be null so one must be
	 * careful.
	 * @return String
	 */
	public String getFieldAppletID()     {return fieldAppletId;}

	public void setID(String appletId) {this.appletId = appletId;}
  	/**
  	 * Returns appletStarted, which becomes true only at the end of finishInit.
  	 */
  	public boolean started()          {return appletStarted;}
	
  	/**
  	 * Restores saved element states and returns one message per entry. Before restoring, each
  	 * linked filter gets its enumeration options back. Each non-null entry is offered to the
  	 * elements in order until one returns something other than "Not Found", and that element keeps
  	 * it. Afterwards every linked filter except the first has its options narrowed by the
  	 * selections of the filters before it in the chain. A null state array returns null, and a
  	 * null entry stays "Not Found".
  	 */
  	public String[] setState(Object[] state) {
  		if(state == null) {
  			return null;
  		} else {
  			String[] result = new String[state.length];
  			String del = ",";
  			// Comma-separated parameter names whose restore messages are replaced by null, so they
  			// are not reported as errors.
  			String ignoreErrors[] = Statics.parseStrings(getParameter("save_state.ignore_errors_from"),del);
  			
  			String linkedFilters = getParameter("sae_linked_filters");
  			String[] linkedFilterArray = null;
  	  		// The chain is '^'-separated in dependency order. For example, "Country^State^City"
  	  		// makes City depend on Country and State.
  	  		if(linkedFilters != null) {
  	  			linkedFilterArray = Statics.parseStrings(linkedFilters, "^");
  			
  	  			for(int i = 0; i < linkedFilterArray.length; i++) {
  	  				for (int j = 0; j < elements.size(); j++) {
  	  					SupportAppletElement e = (SupportAppletElement)elements.elementAt(j);
  						if(linkedFilterArray[i].equals(e.elementName)) {
  							if(e instanceof SAE_FilterIndicatorWithID) {
  								((SAE_FilterIndicatorWithID)e).restoreEnumOptions();
  							} else if(e instanceof SAE_FilterIndicator) {
  								((SAE_FilterIndicator)e).restoreEnumOptions();
  							}
  						}
  					}
  	  			}
  	  		}
  	  		
  			// Each result starts as "Not Found" and keeps that text when no element claims the
  			// entry.
  			for(int i = 0; i < state.length; i++) {
  				result[i] = "Not Found";
  				if(state[i] == null) {
  				} else {
  					for (int j = 0; j < elements.size(); j++) {
  						result[i] = ((SupportAppletElement)elements.elementAt(j)).setState((FastHashtable)state[i]);
  						// Stops at the first element that claims the entry. Its message is nulled
  						// when that element's parameter name is in the ignore list.
  						if (result[i]!="Not Found"){
  							for (int k = 0; k < ignoreErrors.length; k++){
  								if (ignoreErrors[k].equals(((SupportAppletElement)elements.elementAt(j)).getParamName()))
  									result[i] = null;  									
  							}
  							break;
  						}
  					}
  				}
  				
  			}
  			  			
  			// update linked filters
  			if(linkedFilterArray != null) {
  				// Collects the chain's elements in chain order, so the k-th linked element is the
  				// one that precedes chain position i in the loops below.
  				ArrayList linkedElements = new ArrayList();
  				HashMap selectedValues = new HashMap();
  				String specName = null;
  				int count = -1;
  				ArrayList l = null;
  				for(int i = 0; i < linkedFilterArray.length; i++) {
  					for (int j = 0; j < elements.size(); j++) {
  						SupportAppletElement element = (SupportAppletElement)elements.elementAt(j);
  						String name = linkedFilterArray[i];
  	  					if(name.equals(element.elementName)) {
  	  						linkedElements.add(element);
  	  					}
  					}
  				}
  				// Starts at 1 because the first filter in the chain has nothing before it to be
  				// narrowed by.
  				for(int i = 1; i < linkedFilterArray.length; i++) {
  					for (int j = 0; j < elements.size(); j++) {
  						SupportAppletElement element = (SupportAppletElement)elements.elementAt(j);
  						String name = linkedFilterArray[i];
  	  					if(name.equals(element.elementName)) {
  	  						// update enumerations...
  	  						if(element instanceof SAE_FilterIndicatorWithID) {
  	  	  						// selectedValues is never cleared, so each later filter sees the
  	  	  						// selections of every earlier filter. A spec name seen again
  	  	  						// overwrites its previous list, and empty selections or a null
  	  	  						// spec name are skipped.
  	  	  						for(int k = 0; k < i; k++) {
  	  	  							SupportAppletElement e = (SupportAppletElement)linkedElements.get(k);
  	  	  							// add the selected options if any
  	  	  							l = new ArrayList();
  	  	  							specName = null;
  	  	  							if(e instanceof SAE_FilterIndicatorWithID) {
  	  	  								l = ((SAE_FilterIndicatorWithID)e).getSelectedValues();
  	  	  								specName = ((SAE_FilterIndicatorWithID)e).getSpecName();
  	  	  							} else if(e instanceof SAE_FilterIndicator) {
  	  	  								l = ((SAE_FilterIndicator)e).getSelectedValues();
  	  	  								specName = ((SAE_FilterIndicator)e).getSpecName();
  	  	  							}
  	  	  							// Same gathering for a plain SAE_FilterIndicator target. Here
  	  	  							// too, as in the branch above, the options update passes true,
  	  	  							// unlike updateLinkedFilters.
  	  	  							if(l != null && l.size() > 0) {
  	  	  								if(specName != null) {
  	  	  									selectedValues.put(specName, l);
  	  	  								}
  	  	  							}
  	  	  						}
  	  	  						((SAE_FilterIndicatorWithID)element).updateDynamicEnumOptions(selectedValues,true);
  	  	  					} else if (element instanceof SAE_FilterIndicator) {
  	  	  						for(int k = 0; k < i; k++) {
  	  	  							SupportAppletElement e = (SupportAppletElement)linkedElements.get(k);
  	  	  							// add the selected options if any
  	  	  							l = new ArrayList();
  	  	  							specName = null;
  	  	  							if(e instanceof SAE_FilterIndicatorWithID) {
  	  	  								l = ((SAE_FilterIndicatorWithID)e).getSelectedValues();
  	  	  								specName = ((SAE_FilterIndicatorWithID)e).getSpecName();
  	  	  							} else if(e instanceof SAE_FilterIndicator) {
  	  	  								l = ((SAE_FilterIndicator)e).getSelectedValues();
  	  	  								specName = ((SAE_FilterIndicator)e).getSpecName();
  	  	  							}
  	  	  							if(l != null && l.size() > 0) {
  	  	  								if(specName != null) {
  	  	  									selectedValues.put(specName, l);
  	  	  								}
  	  	  							}
  	  	  						}
  	  	  						((SAE_FilterIndicator)element).updateDynamicEnumOptions(selectedValues,true);	
  	  	  					}
  	  	  					
  	  	  					if(DEBUG) System.out.println("updateEnumOptions for: " + element.elementName);
  	  						// Only the first element with the chain name is updated.
  	  						break;
  	  					}
  					}
  				}
  			}
  			// Holds one message per input entry: null for success or an ignored error, "Not
  			// Found", or the element's own message.
  			return result;
  		}
  	}

	/**
	 * getState : retrieve the current state of the support applet
	 * @return Object[] : returns array of states of all support applet elements
	 */
	public Object[] getState() {
		// Has one entry per element, in element order. A null entry is skipped on restore, and
		// entries are matched to elements by offering, not by position.
		Object[] state = new Object[elements.size()];
		for(int i = 0; i < state.length; i++) {
			state[i] = ((SupportAppletElement)elements.elementAt(i)).getState();
		}
		return state;
	}
  
  /**
   * make this applet take up a set dimension, OVERRIDING any width or height parameters that are defined
   * @param width int
   * @param height int
   */
  public void resizeApplet(int width, int height) {
	    if (DEBUG) System.out.println("SupportApplet.resizeApplet: dim " + width + "x"+ height + " getSize=(" + getSize() + ")");
	    Dimension d = getSize();
	    // No-op when the applet already has the requested size. A failed setSize is reported by id
	    // and not rethrown.
	    if (d.width==width && d.height==height) return;
	    try {
	      appletSize = new Dimension(width, height);
	      setSize(appletSize);
	    }catch (Exception e) {
	      System.err.println("ERROR resizing applet: " + getID());
	    }
	}

	public String accessJSObject(String location) {
		 JSObject window = JSObject.getWindow(this);
		 Object document = window.getMember("document");
	     JSObject documentWindow = (JSObject) document;
	     JSObject myLocation = (JSObject) documentWindow.getMember("location");
	     // The argument is evaluated as script in the page window. A null result gives null;
	     // anything else gives its text.
	     Object result = window.eval(location);
	     System.out.println("accessJSObject: " + location + " returned: " + result);
	     return result == null ? null : result.toString();
	}


  /**
   * Reads field_applet_id itself, because parseParameters has not run yet at this point.
   */
  public void init() {
	  fieldAppletId = getParameter("field_applet_id");	
	  
	  if(fieldAppletId != null) fieldAppletIdSet = true;
	  
	  // without a field applet id, initialization waits for the FieldInitializedMessage;
	  // otherwise js_initialize is called from javascript.
	  if(!fieldAppletIdSet){
		  // In this path parameters are parsed here. The element build waits for receivePOmessage,
		  // where the field's FieldInitializedMessage supplies the data interface.
		  parseParameters();
		  if(DEBUG) System.out.println("SupportApplet init: subscribing to FieldInitializedMessage");
		  PostOffice.subscribe(this, FieldInitializedMessage.CODE, applet_group);
	  } else {
		  if(DEBUG) System.out.println("SupportApplet init: js_initialize_enabled=true");
	  }
  }

  /**
   * Builds the applet. It sets initStarted, creates the tracker, loads the appearance and optional
   * mouse-over settings, creates every requested element type except sliders through its static
   * generateControls, and marks the applet ready and started.
   */
  private void finishInit() {
    initStarted = true;
    if(DEBUG) System.out.println("SupportApplet " + this + " id = " +
                                 appletId + ": finishing init");
    
    // Must come before loadAppearance and setupMouseOver, since both add images to this tracker.
    mediaTracker = new MediaTracker(this);
    loadAppearance();

    // Mouse-over settings are built only when both mouseover and a field applet id are present. A
    // failure is printed and leaves settings partly filled, and element creation continues.
    if(getParameter("mouseover") != null) {
    	if(getFieldAppletID() != null) {
    		try {
    			loadFonts();
    			setupMouseOver();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

    setLayout(null);

    // Without a list the three defaults are used. A given list is completed with any default it
    // lacks. For example, "SAE_Slider" becomes
    // "SAE_Slider,SAE_GSCText,SAE_StatusBar,SAE_FilterIndicator". The checks use indexOf, so
    // "SAE_FilterIndicatorWithID" also counts as "SAE_FilterIndicator" being present.
    String requestedElements = getParameter("SupportAppletElements");
    Class c[] = null;
    if(requestedElements == null) {
      c = loadElementClasses("SAE_GSCText,SAE_StatusBar,SAE_FilterIndicator");
    } else {
      if(requestedElements.indexOf("SAE_GSCText") < 0 && requestedElements.indexOf("SAE_GSCTextWithID") < 0) {
    	  requestedElements += ",SAE_GSCText";
      }
      if(requestedElements.indexOf("SAE_StatusBar") < 0) {
    	  requestedElements += ",SAE_StatusBar";
      }
      if(requestedElements.indexOf("SAE_FilterIndicator") < 0 && requestedElements.indexOf("SAE_FilterIndicatorWithID") < 0) {
    	  requestedElements += ",SAE_FilterIndicator";
      }
      c = loadElementClasses(requestedElements);
    }

    // Parameter types of the static generateControls(SupportApplet, Object, MediaTracker) looked
    // up by reflection. Lookup failures are ignored here and surface when getMethod is called.
    Class generateControlsParameters[] = new Class[3];
    try {
      generateControlsParameters[0] = Class.forName("fenrevel.SupportApplet");
      generateControlsParameters[1] = Class.forName("java.lang.Object");
      generateControlsParameters[2] = Class.forName("java.awt.MediaTracker");
    }
    catch(Exception e) {}

    Object generateControlsArguments[] = new Object[]
        {this, hcVersion, mediaTracker};

    // Waits for the background and any images tracked so far, so elements receive a loaded
    // background. The background is then dropped from the tracker so later waits skip it.
    try { mediaTracker.waitForAll(); }
    catch(InterruptedException ie) {}
    mediaTracker.removeImage(backgroundImage);

    // Null slots are names that failed to load and are skipped. Each SAE_Slider entry is only
    // counted and built later.
    for(int i = 0; i < c.length; i++) {
      if(c[i] != null) {
        try {
        	if (c[i].getName().equals("fenrevel.SAE_Slider")) {
        		// sliders are created later in finishSliderInit
        		sliderCount++;
        	} else {
        		// One element type may return several elements. Each one gets the background and
        		// is appended in order, which fixes its paint and dispatch order.
        		SupportAppletElement e[] = (SupportAppletElement[])
        		c[i].getMethod("generateControls",
        		             generateControlsParameters).invoke(null,
        		             generateControlsArguments);
        		if(DEBUG) System.out.println("SupportApplet: generating controls for " + c[i].getName());
        		for(int j = 0; j < e.length; j++) {
        			e[j].setBackgroundImage(backgroundImage);
        			elements.addElement(e[j]);
        		}
        	}
        } catch(InvocationTargetException e) {
        	// A failure inside generateControls is reported with its own cause and stack; it skips
        	// that type only.
        	System.err.println("ERROR: SupportApplet: error creating controls " +
        			"for " + c[i] + ": " + e.getTargetException());
        	e.getTargetException().printStackTrace();
        }
        catch(Exception e) {
        	System.err.println("ERROR: SupportApplet: error creating controls " +
        			"for " + c[i] + ": " + e);
        }
      }
    }
    
    // Painting starts only after this flag is set.
    controlsReady = true;
    appletStarted = true;
    initReady = true;

    repaint();
  }

	/**
	 * Builds the sliders that finishInit deferred. It uses the four-argument generateControls,
	 * whose extra argument is the field's data interface (null on the javascript path). With a
	 * sliderCount of zero no slider is made. Afterwards slidersReady turns later
	 * FieldInitializedMessages into data hand-offs.
	 */
	public void finishSliderInit() {

		if (DEBUG) System.out.println("finishSliderInit: begin");
		
		Class c[] = null;
		c = loadElementClasses("SAE_Slider");
        Class generateControlsParameters[] = new Class[4];
		try {
			generateControlsParameters[0] = Class.forName("fenrevel.SupportApplet");
			generateControlsParameters[1] = Class.forName("java.lang.Object");
			generateControlsParameters[2] = Class.forName("java.awt.MediaTracker");
			generateControlsParameters[3] = Class.forName("fenrevel.HCDataInterface");
		} 
		catch(Exception e) {}
		
		// dataInterface is null unless a FieldInitializedMessage supplied it before this call.
		Object generateControlsArguments[] = new Object[] {this, hcVersion, mediaTracker, dataInterface};
	    	
	    if (DEBUG) System.out.println("finishSliderInit: saeSliderClassCnt = " + sliderCount );
        for(int i = 0; i < sliderCount; i++) {
      	  if(c[i] != null) {
      		  try {
      	  if (c[i].getName().equals("fenrevel.SAE_Slider"))	{
      		SupportAppletElement e[] = (SupportAppletElement[])
      			c[i].getMethod("generateControls",
      							 generateControlsParameters).invoke(null,
      							 generateControlsArguments);
      		if(DEBUG) System.out.println("finishSliderInit: generateControls for " + c[i].getName());
      		for(int j = 0; j < e.length; j++) {
      			e[j].setBackgroundImage(backgroundImage);
      			elements.addElement(e[j]);
      			if (DEBUG) System.out.println("finishSliderInit: adding control for " + e[j].getParamName());
            }
      	}} catch(InvocationTargetException e) {
        	System.err.println("ERROR: SupportApplet: error creating controls " +
        			"for " + c[i] + ": " + e.getTargetException());
        	e.getTargetException().printStackTrace();
        }
        catch(Exception e) {
        	System.err.println("ERROR: SupportApplet: error creating controls " +
        			"for " + c[i] + ": " + e);
        }
      }
	    }

		repaint();
		    
		// Set after the sliders are added, so a FieldInitializedMessage handled from now on only
		// updates live-data elements.
		slidersReady = true;

		if (DEBUG) System.out.println("finishSliderInit: end");

	}
	  
	/**
	 * Same as Applet.getImage, but failures are printed and return null instead of propagating.
	 */
	public Image getImage(URL url, String name) {
		Image img = null;
		try {
			img = super.getImage(url, name);
		} catch (Exception e) {
			System.err.println("ERROR: can't load image: " + name +
			        		   " (" + e + ")");
		}
			return img;
	}
  
  /**
   * Marks the applet running and, when instrumentation is on, starts a thread given this applet.
   */
  public void start() {

    running = true;

		if( Statics.INSTRUMENT) {
			new InstrumentationThread(this).start();
		}
  }
 public boolean isRunning() {return running;}

  /**
   * Flushes cached image data; the cache entries stay, so the images can be used again later.
   */
  public void stop() {
    running = false;
    flushImages();
  }

  /**
   * Unsubscribes from the PostOffice before releasing images, the mouse-over strip and child
   * components.
   */
  public void destroy() {
    running = false;
    PostOffice.unsubscribe(this);
    if(imageCache != null) imageCache.clear();
    MouseOverImageStrip moStrip =
        (MouseOverImageStrip)settings.get(Statics.MO_IMG_STRIP);
    if(moStrip != null) moStrip.dispose();
    removeAll();
  }

  /**
   * paint delegates to update, which clears the whole area first and then draws everything.
   */
  public void paint(Graphics g) {update(g);}

  /**
   * Draw order is fill, background image, border, title, then the elements in list order, so later
   * elements cover earlier ones. Each element starts with the background colour set.
   */
  public void update(Graphics g) {
    Dimension r = size();
    g.setColor(getBackground());
    g.fillRect(0, 0, r.width, r.height);
    if(controlsReady) {
      if(backgroundImage != null) g.drawImage(backgroundImage, 0, 0, null);
      if(borderColor != null) {
        g.setColor(borderColor);
        g.drawRect(0, 0, r.width - 1, r.height - 1);
      }
      if(titleText != null) {
        g.setColor(titleColor);
        g.setFont(titleFont);
        g.drawString(titleText, titlePosition.x, titlePosition.y);
      }
      for(int i = 0; i < elements.size(); i++) {
      	g.setColor(getBackground());
      	((SupportAppletElement)elements.elementAt(i)).paint(g);
      }
    }
  }

  /**
   * PostOffice events carry their message in arg. List select and deselect events are turned into
   * action calls carrying the item text at the given index. Everything else goes to the AWT
   * default handling.
   */
  public boolean handleEvent(Event evt) {
    if(evt instanceof postoffice.PostOfficeEvent) {
      try{receivePOmessage((HoneycombAppletMessage)evt.arg);}catch(Exception e){e.printStackTrace();}
      return true;
    } else if(evt.id == Event.LIST_SELECT || evt.id == Event.LIST_DESELECT) {
  	if(Statics.INSTRUMENT_LEVEL3) System.out.println("recv event: LIST " + evt.toString());
    	Object obj = ((List)evt.target).getItem(((Integer)evt.arg).intValue());
    	return action(evt,obj);
    } else {
      return super.handleEvent(evt);
    }
  }

  /**
   * Handles a FieldInitializedMessage first, then category-name updates addressed to this applet,
   * and hands anything else to every element that subscribes to the message's code.
   */
  public void receivePOmessage(HoneycombAppletMessage message)
                                                 throws Exception {
    // Mouse-over data (HCDataMessage) is left out of the level-2 log.
    if(message.messageCode != HCDataMessage.CODE &&
                     Statics.INSTRUMENT_LEVEL2)
      System.out.println("SupportApplet " + this + " received message: " +
                         message + " code: " +
                         Integer.toHexString(message.messageCode));

	  // A message counts as the initialization message when all bits of its code are set in the
	  // message code, not only on an exact match.
	  int initEventCode = FieldInitializedMessage.CODE;
	  int catNameChangedCode = HCUpdateMessage.CODE;

	    /** for field initialized postoffice */
	    if((message.messageCode & initEventCode) == initEventCode) {
	    	// The first time, the message's data interface is stored and the full build runs. The
	    	// applet then subscribes to the OR of every element's codes; a sum of zero adds no
	    	// subscription.
	    	if(!slidersReady) {
	    		dataInterface = ((FieldInitializedMessage)message).getHCDataInterface();
	    		finishInit();
	    		finishSliderInit();
	    		int subscriptions = collectSubscriptions();
	    		if(subscriptions > 0) {
	    			PostOffice.subscribe(this, subscriptions, applet_group);
	    		}
	    	} else {
	    		// With field_applet_id (see js_initialize) it only hands live data the field's data.
	    		for(int i = 0; i < elements.size(); i++)
	    			if(elements.elementAt(i) instanceof SAE_LoadData) ((SAE_LoadData)elements.elementAt(i)).setHCDI(((FieldInitializedMessage)message).getHCDataInterface());
	    	}
	    	return;
	    }
    
  /** for listening to all category name changes */
	    if (message.messageCode == catNameChangedCode) {
	      if (message.SAEname != null) {
	    	  
	    	String s[] = Statics.parseStrings(message.SAEname, ";");
	  		String appletID = message.appletID;
	  		if(appletId.equals(appletID)) {
	  			updateLinkedFilters(s[1]);
	  		}
	  		return;
	    }
    }
    // An element whose receivePOmessage reports a change triggers a repaint, unless it is a frozen
    // mouse-over box.
    for(int i = 0; i < elements.size(); i++) {
      SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
      if(e.subscribesTo(message.messageCode)) {
        boolean inval = e.receivePOmessage(message);
        // only repaint the mobox if it's not frozen
        if(inval) {
        	boolean repaint = true;

        	if (e instanceof SAE_MouseOver) {
        		if(((SAE_MouseOver)e).isMoboxFrozen()) {
        			repaint = false;
        		}
        	}

        	if (repaint) repaint();
        }
      }
    }
  }

  /**
   * Every element whose area holds the point gets the release, so overlapping elements all react.
   */
  public boolean mouseUp(Event evt, int x, int y) {
  	for(int i = 0; i < elements.size(); i++) {
    	SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
      	if(e.mouseIn(x, y)) e.mouseUp(this, x, y);
      }
    return true;
  	}

  	/**
  	 * Key releases go to every element that owns the event's target component.
  	 */
  	public boolean keyUp(Event evt, int key) {
  		for(int i = 0; i < elements.size(); i++) {
      		SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
      		if(e.usesControl(evt.target)) e.keyUp(this, evt.target, key);
        }
    	return true;
    }

	/**
	 * Every element that owns the target gets the action, and the event is always reported as
	 * handled.
	 */
	public boolean action(Event evt, Object arg) {

		for(int i = 0; i < elements.size(); i++) {
			SupportAppletElement e = (SupportAppletElement)elements.elementAt(i);
			if(e.usesControl(evt.target)) e.action(this, evt.target, arg);
		}
		return true;
	}
	
	/**
	 * Reacts to a change of the filter named selectedName in the '^' chain from
	 * sae_linked_filters. Each filter after it first has its filter group removed, then gets its
	 * enumeration options recomputed from the selections of all filters before it. For example,
	 * with "Country^State^City" and State selected, City's group is removed and its options are
	 * narrowed by the Country and State selections. A name that is not in the chain changes
	 * nothing.
	 */
	public void updateLinkedFilters(String selectedName) {
		
		String linkedFilters = getParameter("sae_linked_filters");
		if (linkedFilters == null) return;
		
		String [] linkedFilterArray = Statics.parseStrings(linkedFilters,"^");
		int selectedIdx = -1;
		ArrayList linkedElements = new ArrayList();
		HashMap selectedValues = new HashMap();
		
		for(int i = 0; i < linkedFilterArray.length; i++) {
			for (int j = 0; j < elements.size(); j++) {
				SupportAppletElement element = (SupportAppletElement)elements.elementAt(j);
				String name = linkedFilterArray[i];
	  			if(name.equals(element.elementName)) {
	  				linkedElements.add(element);
	  			}
			}
			// The chain position is matched ignoring case, while the elements below are matched by
			// exact name.
			if(selectedName.equalsIgnoreCase(linkedFilterArray[i])) {
				selectedIdx = i;
			}
		}
		
// remove filtergroups **************************************************************************		
		if(selectedIdx != -1) {
			// Selecting the last filter in the chain leaves nothing to remove.
			if(selectedIdx < (linkedFilterArray.length - 1)) {
				for(int i = (selectedIdx + 1); i < linkedFilterArray.length; i++) {
		 			for (int j = 0; j < elements.size(); j++) {
		 				SupportAppletElement element = (SupportAppletElement)elements.elementAt(j);
		 				String name = linkedFilterArray[i];
			  			if(name.equals(element.elementName) && !selectedName.equals(name)) {
			  				String filterGroup = null;
			  				if(element instanceof SAE_FilterIndicatorWithID) {
			  					// The removal goes through the field applet directly when a data
			  					// interface was supplied, and through page script otherwise.
			  					String groupSpec = ((SAE_FilterIndicatorWithID)element).groupSpecName;
			  					// remove the filter group(s)
			  					if (dataInterface != null) {
			  						((FieldApplet)dataInterface).removeFilterGroup(groupSpec);
			  					} else {
			  						JSObject win = JSObject.getWindow(this);
			  						win.eval("document." + fieldAppletId + ".removeFilterGroup(" + toJsString(groupSpec) + ")");
			  					}
			  				} else if (element instanceof SAE_FilterIndicator) {
			  					filterGroup = ((SAE_FilterIndicator)element).filterGroup;
			  					// remove the filter group(s)
			  					if (dataInterface != null) {
			  						((FieldApplet)dataInterface).removeFilterGroup(filterGroup);
			  					} else {
			  						JSObject win = JSObject.getWindow(this);
			  						win.eval("document." + fieldAppletId + ".removeFilterGroup(" + toJsString(filterGroup) + ")");
			  					}
			  				}
			  				if(DEBUG) System.out.println("removing filterGroup for: " + element.elementName);
			  				break;
		  				}
					}
				}
			}
		}
 // end remove filtergroups ************************************************************************		
		
// update enumerations ****************************************************************************		
		if(selectedIdx != -1) {
			ArrayList l = null;
			String specName = null;
			// The same accumulation as in setState, except that the options update below passes
			// false.
			for(int i = (selectedIdx + 1); i < linkedFilterArray.length; i++) {
				for (int j = 0; j < elements.size(); j++) {
					SupportAppletElement element = (SupportAppletElement)elements.elementAt(j);
					String name = linkedFilterArray[i];
		  			if(name.equals(element.elementName) && !selectedName.equals(name)) {
		  				if(element instanceof SAE_FilterIndicatorWithID) {
		  					for(int k = 0; k < i; k++) {
		  						SupportAppletElement e = (SupportAppletElement)linkedElements.get(k);
		  						// add the selected options if any
		  						l = new ArrayList();
		  						specName = null;
		  						if(e instanceof SAE_FilterIndicatorWithID) {
		  							l = ((SAE_FilterIndicatorWithID)e).getSelectedValues();
		  							specName = ((SAE_FilterIndicatorWithID)e).getSpecName();
		  						} else if(e instanceof SAE_FilterIndicator) {
		  							l = ((SAE_FilterIndicator)e).getSelectedValues();
		  							specName = ((SAE_FilterIndicator)e).getSpecName();
		  						}
		  						if(l != null && l.size() > 0) {
		  							if(specName != null) {
		  								selectedValues.put(specName, l);
		  							}
		  						}
		  					}
		  					((SAE_FilterIndicatorWithID)element).updateDynamicEnumOptions(selectedValues,false);
		  				} else if (element instanceof SAE_FilterIndicator) {
		  					for(int k = 0; k < i; k++) {
		  						SupportAppletElement e = (SupportAppletElement)linkedElements.get(k);
		  						// add the selected options if any
		  						l = new ArrayList();
		  						specName = null;
		  						if(e instanceof SAE_FilterIndicatorWithID) {
		  							l = ((SAE_FilterIndicatorWithID)e).getSelectedValues();
		  							specName = ((SAE_FilterIndicatorWithID)e).getSpecName();
		  						} else if(e instanceof SAE_FilterIndicator) {
		  							l = ((SAE_FilterIndicator)e).getSelectedValues();
		  							specName = ((SAE_FilterIndicator)e).getSpecName();
		  						}
		  						if(l != null && l.size() > 0) {
		  							if(specName != null) {
		  								selectedValues.put(specName, l);
		  							}
		  						}
		  					}
		  					((SAE_FilterIndicator)element).updateDynamicEnumOptions(selectedValues,false);	
		  				}
		  				
		  				if(DEBUG) System.out.println("updateEnumOptions for: " + element.elementName);
		  				// Only the first element with a given chain name is processed.
		  				break;
	  				}
				}
			}
		}
// end update enumerations ************************************************************************
	}
	
	/**
	 * Applies the freeze flag to every SAE_MouseOver; frozen boxes are then skipped by the
	 * repaints above.
	 */
	public void freezeMobox(boolean freeze) {
		for (int i = 0; i < elements.size(); i++) {
			SupportAppletElement element = (SupportAppletElement)elements.elementAt(i);
			if(element instanceof SAE_MouseOver) {
				((SAE_MouseOver)element).freezeMobox(freeze);
			}
		}
	}
	

  /**
   * Reads the ids, the optional forced size, the deselect text, the group and the version.
   * Non-numeric width or height text throws NumberFormatException out of this method.
   */
  private void parseParameters() {
    appletId     = getParameter("applet.ID");
    fieldAppletId = getParameter("field_applet_id");
    
    int appletWidth = 0;
    int appletHeight = 0;
    
	String ws  = getParameter("applet.width");
	if (ws != null) {
		appletWidth = Integer.parseInt(ws);
	}
	ws  = getParameter("applet.height");
	if (ws != null) {
		appletHeight = Integer.parseInt(ws);
	}
	// Both dimensions must be positive before the applet is resized; a single one is ignored.
	if (appletWidth>0 && appletHeight>0){
		if (DEBUG) System.out.println("Using applet dim from params: applet.width = " + appletWidth + " applet.height = " + appletHeight + " ID="+getID());
		overrideAppletDim = true;
		resizeApplet(appletWidth,appletHeight);
	}
    if(getParameter("sae.deselect_all.text") != null) {
      deselectAllText =  getParameter("sae.deselect_all.text");
    }

    String appletGroup = getParameter("applet.group");
    
    if(appletGroup != null) applet_group = appletGroup;

    // check for JSObject reference in the applet.group.
    if(applet_group.startsWith("JSObject.")) {
            System.out.println("*** found JSObject applet group");
            // Drops the prefix and evaluates the rest as page script. For example,
            // "JSObject.window.grp" evaluates "window.grp" and uses its text as the group.
            int dotIndex = applet_group.indexOf(".") + 1;
            String ref = applet_group.substring(dotIndex);
            String resolvedRef = accessJSObject(ref);
            if(resolvedRef == null){
            	applet_group =  "$#*!"; 
            	System.out.println("Warning: JSObject ref for applet.group was null; resetting to default");
            	} else {
            		applet_group = resolvedRef;
            		System.out.println("Notice: using JSObject ref for applet.group: " + applet_group);
            	}
    }
    
    // Both the parse and the trace below work from the raw HCVersion parameter.
    hcVersion = VersionUtil.parse(getParameter("HCVersion"));
    if(DEBUG) System.out.println("SupportApplet: HCVersion=" + getParameter("HCVersion"));

    String appletName = getParameter("loader.applet_name");
    if(appletName == null) appletName = "Support Applet";
    if(DEBUG) System.out.println(appletName + ": parsing parameters for v" +
                                 VersionUtil.format(hcVersion) + " spec");
  }

  /**
   * Case-insensitive "1", "true" or "yes" count as true; anything else, including a missing
   * parameter, is false.
   */
  private boolean isParamTrue(String param) {
    String p = getParameter(param);
    if(p != null && (p.equalsIgnoreCase("1") ||
                     p.equalsIgnoreCase("true") ||
                     p.equalsIgnoreCase("yes"))) {
      return true;
    }
    return false;
  }

  /**
   * The background is tracked under id 0 and loading starts at once. Colours are hexadecimal RGB,
   * so "FF0000" is red, and bad colour text is ignored. applet.title is split by parseLabelStr
   * into text, position, font and colour.
   */
  private void loadAppearance() {
    if(getParameter("applet.bg.image") != null) {
      backgroundImage = getImage(getDocumentBase(),
                                 getParameter("applet.bg.image").trim());
      mediaTracker.addImage(backgroundImage, 0);
      mediaTracker.checkID(0, true);
    }

    if(getParameter("applet.border.color") != null) {
      try {
        borderColor = new Color(Integer.parseInt(getParameter
            ("applet.border.color").trim(), 16));
      }
      catch(Exception e) {}
    }

    if(getParameter("applet.bg.color") != null) {
      try {
        setBackground(new Color(Integer.parseInt(getParameter
        		("applet.bg.color").trim(), 16)));
      }catch(Exception e){}
    }

    String titlestr = getParameter("applet.title");
    if(titlestr != null) {
      Object o[] = SupportAppletElement.parseLabelStr(titlestr);
      if(o!=null) {
        titleText = (String)o[0];
        titlePosition = (Point)o[1];
        titleFont = (Font)o[2];
        titleColor = (Color)o[3];
      }
    }
  }

  /**
   * Names are comma-separated and prefixed with "fenrevel.". For example, "SAE_Slider, Bogus"
   * gives {SAE_Slider class, null}. A name that fails leaves a null slot and an error line, and a
   * blank list gives an empty array.
   */
  private Class[] loadElementClasses(String list) {
    try {
      String saelist = list.trim();
      if(saelist.length() == 0) throw new Exception();
      FastStringTokenizer st = new FastStringTokenizer(saelist, ",");
      Class c[] = new Class[st.countTokens()];
      String s = null;
      for(int i = 0; i < c.length; i++) {
        try {
          s = st.nextToken().trim();
          c[i] = Class.forName("fenrevel." + s);
        }
        catch(Exception e) {
          System.err.println("ERROR: Support Applet: couldn't load SAE: " + s);
          c[i] = null;
        }
      }
      return c;
    }
    catch(Exception e) {
      System.err.println("ERROR: Support Applet: " +
                         "error loading SAEs: " + e);
    }
    return new Class[0];
  }

  /**
   * ORs every element's subscription mask into one code for a single PostOffice subscribe call.
   */
  private int collectSubscriptions() {
    int subscriptions = 0;
    for(int c = 0; c < elements.size(); c++) {
      subscriptions |= ((SupportAppletElement)elements.elementAt(c)).getSubscriptions();
    }
    if(DEBUG) System.out.println("SupportApplet " + appletId + ": got " +
                                 "subscriptions -- " + Integer.toHexString(subscriptions));
    return subscriptions;
  }

  /**
   * Takes the first comma-separated name that matches an installed font, ignoring case, and
   * returns the installed spelling. With no list, or no match, it falls back to SansSerif.
   */
  private String chooseFont(String fontNames) {
    if(fontNames == null) return "SansSerif";
    String availableFonts[] = getToolkit().getFontList();
    if(DEBUG) {
      System.out.print("available fonts: ");
      for(int f = 0; f < availableFonts.length; f++)
      System.out.print(availableFonts[f] + ",");
      System.out.print("\n");
    }
    FastStringTokenizer st = new FastStringTokenizer(fontNames, ",");
    while (st.hasMoreTokens()) {
      fontNames = st.nextToken().trim();
      for(int f = 0; f < availableFonts.length; f++) {
        if(fontNames.equalsIgnoreCase(availableFonts[f])) {
          if(DEBUG) System.out.println("best available font:" +
                                       availableFonts[f]);
          return availableFonts[f];
        }
      }
    }
    // if all else fails
    return "SansSerif";
  }

  /**
   * Every font uses the chosen family. The default size is 11, or tm.font.size.default when that
   * is set. Fonts are stored in four styles under both the text.font and default prefixes. Each
   * name in tm.font.names also needs tm.font.size.<name>; a missing or non-numeric size raises a
   * font_names error.
   */
  private void loadFonts() throws Exception {
    String fontName = chooseFont(getParameter("tm.font.list"));
    int fontSize = 11;
    String myFontSize =  getParameter("tm.font.size.default");
    if(myFontSize != null) {
      fontSize = Integer.parseInt(myFontSize);
    }

    settings.put("text.font.normal", new Font(fontName, Font.PLAIN, fontSize));
    settings.put("text.font.bold", new Font(fontName, Font.BOLD, fontSize));
    settings.put("text.font.italic", new Font(fontName, Font.ITALIC, fontSize));
    settings.put("text.font.bolditalic", new Font(fontName, Font.BOLD+Font.ITALIC, fontSize));

    settings.put("default.normal", new Font(fontName, Font.PLAIN, fontSize));
    settings.put("default.bold", new Font(fontName, Font.BOLD, fontSize));
    settings.put("default.italic", new Font(fontName, Font.ITALIC, fontSize));
    settings.put("default.bolditalic",
                 new Font(fontName, Font.BOLD+Font.ITALIC, fontSize));
    
   //  if we have fonts to list, get sizes and make 4 fonts per item
    if(getParameter("tm.font.names") != null) {
      try {
        FastStringTokenizer st = new FastStringTokenizer(getParameter("tm.font.names"), ",");
        String s;
        int size;
        while (st.hasMoreTokens()) {
          s = st.nextToken().trim();
          size = Integer.parseInt(getParameter("tm.font.size." + s));
          settings.put(s+".normal", new Font(fontName, Font.PLAIN, size));
          settings.put(s+".bold", new Font(fontName, Font.BOLD, size));
          settings.put(s+".italic", new Font(fontName, Font.ITALIC, size));
          settings.put(s+".bolditalic", new Font(fontName, Font.BOLD+Font.ITALIC, size));
        }
      }
      catch(Exception e) {
        throw new Exception("ERROR: problem with font_names definition");
      }
    }
  }

  /**
   * Reads the mouse-over settings for group and cell boxes, loads the optional side and rating
   * images, builds the cell and group layouts, and stores an image strip sized to the stored box
   * width. The cell layout is required and the group layout is optional. Errors are rethrown for
   * finishInit to print.
   */
  private int setupMouseOver() throws Exception  {

    //default
    int clickMode = 0; // 0 = roll, 1 = click, 2 = none

    int windowWidth = getSize().width;
    //click or rollover mode
    String s = getParameter("tm.mo.click");
    // tm.mo.none is checked after tm.mo.click, so when both start with 't' the mode is none.
    if(s != null && s.toLowerCase().charAt(0) == 't') clickMode = 1;
    s = getParameter("tm.mo.none");
    if(s != null && s.toLowerCase().charAt(0) == 't') clickMode = 2;

    //load settings
    String coords[] = new String[]{"group","cell"};
    // The version array means 5.3, the threshold above which the box width is bounded only by the
    // applet width.
    int versionArr[] = new int[]{5,3};
    for(int c = 0; c < coords.length; c++) {
      
      //trigger distance
      s = FieldApplet.parseVersion(hcVersion, 4.1,
    		  						"tm."+coords[c]+".mo.distance",null, this);
      // Default 10, clamped to 0..20. Both passes write the same key, so the cell pass's value is
      // the one kept.
      putIntSetting(false, Statics.MOVER_DISTANCE, s, 10, 0, 20);
      
      // 5.3+ mouse-over box width, limited only by the applet width
      
			if (VersionUtil.isAtLeast(hcVersion,versionArr)) {
		    	s = FieldApplet.parseVersion(hcVersion, 4.1, 
												"tm."+coords[c]+".mo.width",null, this);
		      	// Clamped to 100..applet width. For example, on an 800-wide applet a request of
		      	// 900 becomes 800.
		      	putIntSetting(false, Statics.MOVER_WIDTH, s, 200, 100, windowWidth);
		      	
				if(Statics.INSTRUMENT_LEVEL2) System.out.println("HCVersion = 5.3+, mouseover box width = " + Statics.MOVER_WIDTH + ". No cut off width set.");
		    } else { // For legacy appls.
		    	s = FieldApplet.parseVersion(hcVersion, 4.1, 
						"tm."+coords[c]+".mo.width",null, this);
		    	// Older specs bound the width by the applet width below 650 pixels, and by 45% of
		    	// it otherwise. For example, a 1000-wide applet caps a request of 600 at 450.
		    	if (windowWidth<650) {
		    		putIntSetting(false, Statics.MOVER_WIDTH, s, 200, 100, windowWidth);
		    	} else {
		    		putIntSetting(false, Statics.MOVER_WIDTH, s, 200, 100, (int)(0.45f * windowWidth));
		    	}
		    	
		    	if(Statics.INSTRUMENT_LEVEL2) System.out.println("HCVersion = 5.3+, mobox width = " + Statics.MOVER_WIDTH + ". Cut off width for mobox set to " + (int)(0.45f * windowWidth)  + ".");
		    }
      
      //colors
      s = FieldApplet.parseVersion(hcVersion, 4.1,
    		  						"tm."+coords[c]+".mo.text.color",null, this);
      // Colours are keyed per box ("group." or "cell." prefix) and parsed as hexadecimal RGB, with
      // black, gray and light gray as defaults.
      putColorSetting(false, coords[c]+".mo.description.text.color.normal", s,
                      Color.black);
      s = FieldApplet.parseVersion(hcVersion, 4.1,
    		  						"tm."+coords[c]+".mo.bg.color",null, this);
      putColorSetting(false, coords[c]+".mo.color.background", s,
                      Color.gray);
      
      s = FieldApplet.parseVersion(hcVersion, 4.1, 
    		  						"tm."+coords[c]+".mo.edge.color",null, this);
      putColorSetting(false, coords[c]+".mo.color.windowedge", s,
                      Color.lightGray);
      
      //optional images
      s = FieldApplet.parseVersion(hcVersion, 4.1, 
    		  "tm."+coords[c]+".mo.image.left",null, this);
      // Side images go through the cache and are stored per box prefix only when they are
      // configured.
      if(s != null) {
        Image img = loadCachedImage(s.trim());
        settings.put(coords[c]+".mo.image.left", img);
      }
      s = FieldApplet.parseVersion(hcVersion, 4.1, 
    		  						"tm."+coords[c]+".mo.image.right",null, this);
      if(s != null) {
        Image img = loadCachedImage(s.trim());
        settings.put(coords[c]+".mo.image.right", img);
      }
    }
    
	// Optional Rating images
	if (getParameter("tm.mo.rating.images_list") != null) {
		// Each listed rating name needs a tm.mo.rating.<name> parameter naming its image. The
		// image is stored under the bare name, and a missing parameter ends setupMouseOver with an
		// exception.
		FastStringTokenizer st = new FastStringTokenizer(getParameter("tm.mo.rating.images_list"), ",");
		while (st.hasMoreTokens()) {
			s = st.nextToken().trim();
			Image img = loadCachedImage(getParameter("tm.mo.rating." + s).trim());
			settings.put(s, img);
		}
	}  

    // A missing layout or missing parameters for the cell box abort mouse-over setup with one
    // combined message.
    try {
    	s = FieldApplet.parseVersion(hcVersion, 4.0, 
    								"tm.cell.mo.layout",null, this);
      if(s==null) throw new Exception();
      sybedex.MouseOverLayout moc =
          new sybedex.MouseOverLayout("cell.", s,
                                           fieldAppletId, this);
      s = FieldApplet.parseVersion(hcVersion, 4.1, 
    		  						"tm.cell.mo.params",null, this).trim();
      moc.setOptions(s);
      settings.put(Statics.MO_CELL_LAYOUT, moc);
    }
    catch(Exception e) {throw new Exception("missing tm.cell.mo.layout or tm.cell.mo.params");}

    try {
      // The group layout has no version-dependent lookup. When it is present its parameters are
      // required, and a null parameter string fails at trim and is rethrown.
      String l = getParameter("tm.group.mo.layout"); //no default
      String params = FieldApplet.parseVersion(hcVersion, 4.1,
    		  										"tm.group.mo.params",null, this);
      if(l != null) {
        sybedex.MouseOverLayout mog =
            new sybedex.MouseOverLayout("group.", l.trim(),
            								fieldAppletId, this);
        mog.setOptions(params.trim());
        settings.put(Statics.MO_GROUP_LAYOUT, mog);
      }
    }
    catch(Exception e) {throw new Exception("missing tm.group.mo.layout or tm.group.mo.params");}
    // The page hands over picture sources; this strip loads each one when first shown.
    settings.put(Statics.MO_IMG_STRIP, new MouseOverImageStrip(this, mediaTracker, MO_STRIP_IMAGE_ID,
        ((Integer)settings.get(Statics.MOVER_WIDTH)).intValue(), 1024, null, null));
    // The image strip stored just above takes its width from MOVER_WIDTH, which holds the value
    // from the last coordinate pass.
    return clickMode;
  }

  //-------------------- settings --------------------

  private boolean putBooleanSetting(boolean useGlobalMap, Object settingName,
                                    String propertySheetName, boolean def) {
    // When useGlobalMap is true, the string is a parameter name to look up; otherwise it is the
    // raw value. The value is true for "1" or text starting with t or T, so "True" gives true and
    // "yes" gives false. Absent text keeps the default.
    return putBooleanSetting(settings, useGlobalMap, settingName,
                             propertySheetName, def);
  }

  private boolean putBooleanSetting(FastHashtable map, boolean useGlobalMap,
                              Object settingName, String propertySheetName,
                              boolean def) {
    if(useGlobalMap) propertySheetName = getParameter(propertySheetName);
    if(propertySheetName != null) {
      propertySheetName = propertySheetName.trim();
      def = propertySheetName.equalsIgnoreCase("1")||propertySheetName.startsWith("t")||propertySheetName.startsWith("T");
    }
    map.put(settingName, new Boolean(def));
    return def;
  }

  private void putDoubleSetting(boolean useGlobalMap, Object settingName,
                                String propertySheetName, double def,
                                double min, double max) {
    putDoubleSetting(settings, useGlobalMap, settingName, propertySheetName,
                     def, min, max);
  }

  private void putDoubleSetting(FastHashtable map, boolean useGlobalMap,
                                Object settingName, String propertySheetName,
                                double def, double min, double max) {
    // Out-of-range values are clamped, not rejected. For example, with 0..1 a value of 1.5 is
    // stored as 1.0. Non-numeric text throws.
    if(useGlobalMap) propertySheetName = getParameter(propertySheetName);
    if(propertySheetName != null) {
      double val = Double.valueOf(propertySheetName.trim()).doubleValue();
      if(val >= min && val <= max) def = val;
      else if(val > max) def = max;
      else if(val < min) def = min;
    }
    map.put(settingName, new Double(def));

  }

  private void putIntSetting(boolean useGlobalMap, Object settingName, String propertySheetName,
                             int def, int min, int max) {
    putIntSetting(settings, useGlobalMap, settingName, propertySheetName, def, min, max);
  }

  private void putIntSetting(FastHashtable map, boolean useGlobalMap,
                             Object settingName, String propertySheetName,
                             int def, int min, int max) {
    // Clamps the parsed value into min..max. For example, with 0..20, "35" stores 20 and "-3"
    // stores 0. Non-numeric text throws NumberFormatException to the caller.
    if(useGlobalMap) propertySheetName = getParameter(propertySheetName);
    if(propertySheetName != null) {
      int val = Integer.parseInt(propertySheetName.trim());
      if(val >= min && val <= max) def = val;
      else if(val > max) def = max;
      else if(val < min) def = min;
    }
    map.put(settingName, new Integer(def));
  }

  private void putColorSetting(boolean useGlobalMap, Object settingName,
                               String propertySheetName, Color def) {
    putColorSetting(settings, useGlobalMap, settingName, propertySheetName, def);
  }

  private void putColorSetting(FastHashtable map, boolean useGlobalMap,
                               Object settingName, String propertySheetName,
                               Color def) {
    // The text is parsed as hexadecimal RGB, and bad text throws; absent text stores the default
    // colour.
    if(useGlobalMap) propertySheetName = getParameter(propertySheetName);
    if(propertySheetName != null) {
      def = new Color( Integer.parseInt(propertySheetName.trim(), 16) );
    }
    map.put(settingName, def);
  }

  private void putStringSetting(boolean useGlobalMap, Object settingName,
                                String propertySheetName, String def) {
    putStringSetting(settings, useGlobalMap, settingName, propertySheetName, def);
  }

  private void putStringSetting(FastHashtable map, boolean useGlobalMap,
                                Object settingName, String propertySheetName,
                                String def) {
    // The trimmed text replaces the default when present.
    if(useGlobalMap) propertySheetName = getParameter(propertySheetName);
    if(propertySheetName != null) def = propertySheetName.trim();
    map.put(settingName, def);
  }

  //------------------------- image cache -------------------------

  private Image loadCachedImage(String imageName) {
    // Cached load under the shared cached-image tracker id.
    return loadImage(imageName, CACHED_IMAGE_ID, true);
  }

  public Image loadImage(String imageName, int imageID, boolean cacheImage) {
    if(imageName == null)	return null;
    // Images are keyed by name. A null name gives null, and a cached image is returned without
    // touching the tracker. The mouse-over strip (cacheImage false) gets pictures of its own,
    // since its loader flushes them.
    Image image = cacheImage ? (Image)imageCache.get(imageName) : null; // previously cached image
    if(image != null) {
      return image;
    } else {
    	try {
    		if(Statics.INSTRUMENT) System.out.println("calling getImage for target: "+ imageName);
    		// Cached images go through the getImage override. Uncached ones are made by the
    		// toolkit from a URL, so each call gets its own Image. Both paths resolve the name
    		// against the document base.
    		image = cacheImage ? getImage(getDocumentBase(), imageName)
    				: getToolkit().createImage(new URL(getDocumentBase(), imageName));
    	} catch (Exception e) {
    		System.err.println("ERROR: can't load image: " + imageName
        		   + " (" + e + ")");
    		image = null;
    	}
    }

    if(image != null) {
    	// Loading is started without waiting. Only cached loads are stored, and a failed load
    	// returns null without being cached.
    	mediaTracker.addImage(image, imageID);
    	mediaTracker.checkID(imageID, true);
    	if(cacheImage) {
    		imageCache.put(imageName, image);
    	}
    }
    return image;
  }

  /**
   * Flushes every cached image so its pixel data can be reloaded later.
   */
  private void flushImages() {
    Enumeration e = imageCache.elements();
    Image img;
    while(e.hasMoreElements()) {
      img = (Image)e.nextElement();
      img.flush();
    }
  }

  /**
   * The source argument is not used, and a null message clears the status line.
   */
  public void setStatusMessage(String source, String msg) {
    showStatus(msg == null ? "" : msg);
  }

  public Image makeImage(int width, int height) {
    // transparent, so that the box's colour shows behind a picture (MouseOverImageStrip.renderImage)
    Image img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    // This uses the ID of cached images, so the wait also covers any cached image still loading.
    mediaTracker.addImage(img, CACHED_IMAGE_ID);
    mediaTracker.checkID(CACHED_IMAGE_ID);
    try{mediaTracker.waitForID(CACHED_IMAGE_ID);}catch(java.lang.InterruptedException e){}
    // Removed right away so that later waits on this id do not include it.
    mediaTracker.removeImage(img);
    return img;
  }

  // renders a value as a single-quoted javascript string literal
  private static String toJsString(Object value) {
    // A null value becomes the text "null" inside the quotes.
    String s = String.valueOf(value);
    StringBuffer sb = new StringBuffer(s.length() + 2);
    sb.append('\'');
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\'' || ch == '"' || ch == '\\') {
        sb.append('\\').append(ch);
      } else if (ch < 0x20 || ch == '\u2028' || ch == '\u2029' || ch == '<' || ch == '>') {
        String hex = Integer.toHexString(ch);
        sb.append("\\u");
        for (int k = hex.length(); k < 4; k++) sb.append('0');
        sb.append(hex);
      } else {
        sb.append(ch);
      }
    }
    sb.append('\'');
    return sb.toString();
  }

  //-------------------------------------------------------------------------------


}
