/*
 * Checks DelimitedDataLoader.load. It reads a header row and then data rows split on the given
 * separator, finds each row's cell by the key column, writes the other fields into that cell and
 * returns the cells it changed. The cells come from a TreeMapData read from the tab-delimited DATA
 * with its type row, and the field proxy passes on the leaves, value indexes and data types.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class DelimitedDataLoaderTest {

	static final String DATA = "TITLE\tKind\tSales\tOpened\tManager\n"
			+ "text\tenum:Shop,Outlet\tnumber\tdate:yyyy-MM-dd\ttext\n"
			+ "Alder\tOutlet\t604\t2013-01-17\t\n"
			+ "Birch\tShop\t476\t2008-01-27\tE. Lund\n";

	/** the cells of data as the treemap hands them over */
	static HCDataInterface field(final TreeMapData data) {
		return (HCDataInterface) Proxy.newProxyInstance(HCDataInterface.class.getClassLoader(),
				new Class[] {HCDataInterface.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("getLeafArray")) return data.leaves;
				if (m.getName().equals("getValueIndex")) return data.getDataValueIndex((String) a[0], null);
				if (m.getName().equals("getDataType")) return data.getDataType((String) a[0]);
				return null;
			}
		});
	}

	@Test
	public void rowsUpdateKnownCellsAndSkipUnknownOnesAndEmptyFields() throws Exception {
		TreeMapData data = new TreeMapData(new StringReader(DATA));
		// The key header " TITLE " has spaces around it; the blank row, the unknown "Nobody" and
		// the short row all end up without a change, yet Birch appears twice in the result, as the
		// assertion below shows.
		NodeInterface[] changed = new DelimitedDataLoader().load(new StringReader(
				"Sales; TITLE ;Kind;Opened;Manager\n"
				+ "700;Alder;Shop;2020-02-03;A. Berg\n"
				+ "\n"
				+ "9;Nobody;Shop;;\n"
				+ ";Birch\n"
				+ "x;Birch;;;\n"), ';', field(data), "TITLE");
		Node alder = data.leaves[0], birch = data.leaves[1];
		assertArrayEquals(new NodeInterface[] {alder, birch, birch}, changed);
		assertEquals(700, alder.getValue("Sales"));
		// An enumeration field stores the label's index (Shop is 0) as the value and the label as
		// data.
		assertEquals(0, alder.getValue("Kind"));
		assertEquals("Shop", alder.getData("Kind"));
		assertEquals(Statics.toJulianDate(new java.util.GregorianCalendar(2020, 1, 3).getTime()), alder.getValue("Opened"));
		assertEquals("A. Berg", alder.getData("Manager"));
		// an empty field or a value that can't be read keeps the old one
		assertEquals(476, birch.getValue("Sales"));
		assertEquals("E. Lund", birch.getData("Manager"));
	}

	@Test
	public void cellsAreFoundByANumericIdAndTheSeparatorIsHonoured() throws Exception {
		TreeMapData data = new TreeMapData(new StringReader(DATA));
		// The key column is numeric, so 476.0 finds Birch's 476; with ',' as the separator, "X;Y"
		// is a single field.
		new DelimitedDataLoader().load(new StringReader("Sales,Manager\n476.0,X;Y\n"), ',', field(data), "Sales");
		assertEquals("X;Y", data.leaves[1].getData("Manager"));
		// With ',' the header "Sales;Manager" reads as one unknown column, so load throws.
		assertThrows(Exception.class, () -> new DelimitedDataLoader().load(
				new StringReader("Sales;Manager\n1;2\n"), ',', field(data), "Sales"));
	}
}
