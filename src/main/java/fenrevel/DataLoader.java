package fenrevel;

import java.io.Reader;

/**
 * Reads an update of the treemap's data and sets it on the cells. SAE_LoadData creates the
 * implementation it names by class name, so each needs a public constructor without arguments.
 */
public interface DataLoader {

	/**
	 * Reads the update from in and sets its values on the cells of hcdi, each found by the value
	 * of its attribute nodeAttribId; returns the cells that were changed.
	 */
	NodeInterface[] load(Reader in, char valueSeparator, HCDataInterface hcdi, String nodeAttribId)
			throws Exception;
}
