package fenrevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The cells of the treemap and their attributes, read from a tab-separated text file:
 * <pre>
 * TITLE    Region   Sales    Opened            Rating
 * text     enum     number   date:yyyy-MM-dd   enum:low,mid,high
 * Alpha    North    1200     1999-04-01        mid
 * </pre>
 * The first row names the attributes, the second gives their types: text (kept as text in the
 * cell's data, TITLE is the cell's title), number, date:&lt;SimpleDateFormat pattern&gt; (held as
 * Julian days) and enum (labels mapped to 0, 1, 2... in the order listed after ':' and then in
 * the order they appear; the cell keeps the label as data too). Every other row is one cell; an empty field is a missing value.
 * Blank lines and lines starting with '#' are skipped.
 */
public class TreeMapData {

	static final int NUMBER = 0;
	static final int DATE = 1;
	static final int ENUM = 2;
	static final int TEXT = 3;

	/** numeric, date and enumerated attributes, in the order of Node.values */
	String[] valueNames;
	/** text attributes, kept in Node.dataTable */
	String[] optionalNames;
	/** attribute name -> AttributeType */
	FastHashtable types = new FastHashtable(31);
	Node[] leaves;

	/** The type of one attribute; for enumerated attributes also the label mapping. */
	static class AttributeType implements DataTypeInterface {
		int type;
		SimpleDateFormat dateFormat;
		FastVector labels;

		public int getType() {
			return type;
		}

		public String[] getEnumerations() {
			if (labels == null) return null;
			String[] s = new String[labels.size()];
			labels.copyInto(s);
			return s;
		}

		public Number getEnumerationMapping(String label) {
			int i = labels == null ? -1 : labels.indexOf(label);
			return i < 0 ? null : Double.valueOf(i);
		}

		/** the label or text a value stands for */
		String format(double v) {
			if (v == Double.NEGATIVE_INFINITY) return null;
			if (labels != null) return (v >= 0 && v < labels.size()) ? (String) labels.elementAt((int) v) : null;
			if (dateFormat != null) return dateFormat.format(Statics.fromJulianDate(v));
			return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
		}

		double parse(String s) throws IOException {
			if (s.length() == 0) return Double.NEGATIVE_INFINITY;
			if (labels != null) {
				if (!labels.contains(s)) labels.addElement(s);
				return labels.indexOf(s);
			}
			if (dateFormat != null) {
				Date d = dateFormat.parse(s, new ParsePosition(0));
				if (d == null) throw new IOException("not a date: " + s);
				return Statics.toJulianDate(d);
			}
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				throw new IOException("not a number: " + s);
			}
		}
	}

	public TreeMapData(Reader in) throws IOException {
		BufferedReader r = new BufferedReader(in);
		String[] names = null, typeNames = null;
		FastVector rows = new FastVector();
		String line;
		while ((line = r.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#")) continue;
			String[] fields = line.split("\t", -1);
			if (names == null) names = fields;
			else if (typeNames == null) typeNames = fields;
			else rows.addElement(fields);
		}
		if (typeNames == null || typeNames.length != names.length)
			throw new IOException("the data file needs a row of names and a row of as many types");

		AttributeType[] t = new AttributeType[names.length];
		FastVector values = new FastVector(), texts = new FastVector();
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
			String spec = typeNames[i].trim();
			int colon = spec.indexOf(':');
			String kind = colon < 0 ? spec : spec.substring(0, colon);
			t[i] = new AttributeType();
			if (kind.equals("text")) t[i].type = TEXT;
			else if (kind.equals("number")) t[i].type = NUMBER;
			else if (kind.equals("date") && colon > 0) {
				t[i].type = DATE;
				t[i].dateFormat = new SimpleDateFormat(spec.substring(colon + 1));
			} else if (kind.equals("enum")) {
				t[i].type = ENUM;
				t[i].labels = new FastVector();
				if (colon > 0) {
					String[] l = Statics.parseStrings(spec.substring(colon + 1), ",");
					for (int j = 0; j < l.length; j++) t[i].labels.addElement(l[j]);
				}
			} else throw new IOException("unknown type '" + spec + "' of " + names[i]);
			types.put(names[i], t[i]);
			(t[i].type == TEXT ? texts : values).addElement(names[i]);
		}
		valueNames = new String[values.size()];
		values.copyInto(valueNames);
		optionalNames = new String[texts.size()];
		texts.copyInto(optionalNames);

		// Cell ids count from 0 for each data set, so ids saved with a view still name the same
		// cells when the page is loaded again.
		Node.nextId = 0;
		leaves = new Node[rows.size()];
		for (int n = 0; n < leaves.length; n++) {
			String[] fields = (String[]) rows.elementAt(n);
			FastHashtable data = new FastHashtable(11);
			double[] vals = new double[valueNames.length];
			for (int i = 0, v = 0; i < names.length; i++) {
				String s = i < fields.length ? fields[i].trim() : "";
				if (t[i].type == TEXT || t[i].type == ENUM) {
					if (s.length() > 0) data.put(names[i], s);
				}
				if (t[i].type != TEXT) vals[v++] = t[i].parse(s);
			}
			leaves[n] = new Node(data, vals, valueNames, this);
		}
	}

	DataTypeInterface getDataType(String name) {
		return name == null ? null : (DataTypeInterface) types.get(name);
	}

	/** the adjusted (log) scale colours are computed on; the sign is kept */
	static double toLog(double val) {
		return val >= 0 ? Math.log(1 + val) : -Math.log(1 - val);
	}

	/** index of a numeric attribute in names (valueNames when null), -1 if none */
	int getDataValueIndex(String name, String[] names) {
		if (names == null) names = valueNames;
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name)) return i;
		return -1;
	}

	/** {min, max} of an attribute's values, null when it has none */
	double[] getMinMax(String name) {
		int idx = getDataValueIndex(name, null);
		double[] r = null;
		for (int n = 0; idx >= 0 && n < leaves.length; n++) {
			double v = leaves[n].getValue(idx);
			if (v == Double.NEGATIVE_INFINITY) continue;
			if (r == null) r = new double[] {v, v};
			r[0] = Math.min(r[0], v);
			r[1] = Math.max(r[1], v);
		}
		return r;
	}

	/** an attribute of a node as text: the text, enumeration label or number */
	String getText(NodeInterface node, String name) {
		Object o = node.getData(name);
		if (o != null) return o.toString();
		AttributeType t = (AttributeType) types.get(name);
		return t == null || t.type == TEXT ? null : t.format(node.getValue(name));
	}
}
