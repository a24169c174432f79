package fenrevel;

/** The type of one attribute of the data set. */
public interface DataTypeInterface {

	/** 1 = date (held as Julian days), 3 = text, any other value numeric */
	int getType();

	/** the labels of an enumerated attribute, null when it is not enumerated */
	String[] getEnumerations();

	/** the number an enumeration label stands for, null when the label is not mapped */
	Number getEnumerationMapping(String label);
}
