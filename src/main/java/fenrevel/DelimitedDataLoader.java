package fenrevel;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The plain update format: rows of values separated by the value separator. The first row names
 * the attributes and holds nodeAttribId; each later row updates the cell whose nodeAttribId has
 * the row's value in that column. Rows of unknown cells are skipped; an empty or missing field
 * leaves the cell's value as it is. Values are written as in the data file: numbers, dates and
 * enumeration labels for numeric attributes, text for the others.
 */
public class DelimitedDataLoader implements DataLoader {

	public NodeInterface[] load(Reader in, char valueSeparator, HCDataInterface hcdi, String nodeAttribId)
			throws Exception {
		BufferedReader reader = new BufferedReader(in);
		String line;
		String[] names = null;
		int idColumn = -1;
		int idIndex = hcdi.getValueIndex(nodeAttribId);
		String sep = Pattern.quote(String.valueOf(valueSeparator));
		Hashtable cells = new Hashtable();
		FastVector changed = new FastVector(16, 16);
		NodeInterface[] leaves = hcdi.getLeafArray();
		for (int i = 0; i < leaves.length; i++) {
			Object key = (idIndex >= 0) ? (Object) Double.valueOf(leaves[i].getValue(idIndex))
					: leaves[i].getData(nodeAttribId);
			if (key != null) cells.put(key.toString(), leaves[i]);
		}
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			String[] fields = line.split(sep, -1);
			if (names == null) {
				names = fields;
				for (int i = 0; i < names.length; i++) {
					names[i] = names[i].trim();
					if (names[i].equals(nodeAttribId)) idColumn = i;
				}
				if (idColumn < 0) throw new Exception("update has no column " + nodeAttribId);
				continue;
			}
			if (fields.length <= idColumn) continue;
			String id = fields[idColumn].trim();
			NodeInterface node = null;
			try {
				node = (NodeInterface) cells.get(idIndex >= 0 ? Double.valueOf(id).toString() : id);
			} catch (NumberFormatException e) {
				// not a cell id
			}
			if (node == null) {
				System.err.println("DelimitedDataLoader: no cell with " + nodeAttribId + " " + id);
				continue;
			}
			for (int i = 0; i < fields.length && i < names.length; i++) {
				String v = fields[i].trim();
				if (i == idColumn || v.length() == 0) continue;
				int index = hcdi.getValueIndex(names[i]);
				DataTypeInterface type = hcdi.getDataType(names[i]);
				if (index >= 0) {
					try {
						// dates and enumeration labels are read as in the data file
						node.setValue(index, (type instanceof TreeMapData.AttributeType)
								? ((TreeMapData.AttributeType) type).parse(v) : Double.parseDouble(v));
					} catch (Exception e) {
						System.err.println("DelimitedDataLoader: bad value of " + names[i] + ": " + v);
						continue;
					}
				}
				// text, and the label of an enumeration value, are kept as data
				if ((index < 0 || (type != null && type.getEnumerations() != null)) && node instanceof Node)
					((Node) node).putData(names[i], v);
			}
			changed.addElement(node);
		}
		NodeInterface[] result = new NodeInterface[changed.size()];
		changed.copyInto(result);
		return result;
	}
}
