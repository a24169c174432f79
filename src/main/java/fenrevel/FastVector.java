package fenrevel;

import java.util.Collections;
import java.util.Vector;

/** A Vector with the stack and list helpers that the layout and search code use. */
public class FastVector extends Vector<Object> {

	public FastVector() {
		super();
	}

	public FastVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	/** shallow copy: the elements are shared, the list is new */
	public FastVector copy() {
		FastVector v = new FastVector(Math.max(size(), 1), 10);
		v.addAll(this);
		return v;
	}

	/** removes and returns the last element */
	public Object pop() {
		return remove(size() - 1);
	}

	/** reverses the order of the elements in place */
	public void reverse() {
		Collections.reverse(this);
	}

	/** keeps the elements 0..i and drops every one after index i */
	public void removeElementsAfter(int i) {
		setSize(Math.max(i + 1, 0));
	}
}
