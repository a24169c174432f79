package fenrevel;

import java.util.Hashtable;

/** The Hashtable the applets keep their settings, state and data tables in. */
public class FastHashtable extends Hashtable<Object, Object> {

	public FastHashtable() {
		super();
	}

	public FastHashtable(int initialCapacity) {
		super(initialCapacity);
	}
}
