package fenrevel;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The plain update format: rows of values separated by the value separator. The first row names
 * the attributes and holds nodeAttribId; each later row updates the cell whose nodeAttribId has
 * the row's value in that column. Rows of unknown cells are skipped; an empty or missing field
 * leaves the cell's value as it is. Numeric attributes are set as numbers, others as text.
 */
public class DelimitedDataLoader implements DataLoader {

	public NodeInterface[] load(Reader in, char valueSeparator, HCDataInterface hcdi, String nodeAttribId)
			throws Exception {
		BufferedReader reader = new BufferedReader(in);
		String line;
		String[] names = null;
		int idColumn = -1;
		int idIndex = hcdi.getValueIndex(nodeAttribId);
		String sep = String.valueOf(valueSeparator);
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
			String[] fields = Statics.parseStrings(line, sep);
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
				if (index >= 0) {
					try {
						node.setValue(index, Double.parseDouble(v));
					} catch (NumberFormatException e) {
						System.err.println("DelimitedDataLoader: " + names[i] + " is not a number: " + v);
					}
				} else if (node instanceof Node) {
					((Node) node).putData(names[i], v);
				}
			}
			changed.addElement(node);
		}
		NodeInterface[] result = new NodeInterface[changed.size()];
		changed.copyInto(result);
		return result;
	}
}
