package fenrevel;

import crypto.EncryptedTextReader;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses decrypted text into applet id -> (name -> value) maps. A section starts with a
 * "<applet_id=ID>" line, followed by name=value lines; blank and '#' lines are skipped.
 */
public class AppletParameterReader {

	private InputStream input;
	private HashMap<String, HashMap<String, String>> parameters; // applet id -> (parameter name -> value)
	private EncryptedTextReader streamReader;

	/**
	 * Constructor.
	 * 
	 * @param inputStream the input
	 */
	public AppletParameterReader(InputStream inputStream) {
		this.input = inputStream;
		parameters = null;
		streamReader = new EncryptedTextReader();
	}

	/**
	 * Gets the parameters map.
	 * 
	 * @return the Map containing the parameters
	 */
	public Map getParameters() {
		return parameters;
	}

	/**
	 * Reads the input stream into a parameter map.
	 * 
	 * @return the parameters
	 * @throws Exception the exception
	 */
	public Map readParameters() throws Exception {
		// read the whole input
		StringBuffer buffer = streamReader.readAndDecrypt(input);
		// Each call replaces the previous result. getParameters returns null until this method has
		// run.
		StringReader stringReader = new StringReader(buffer.toString());

		parameters = new HashMap<String, HashMap<String, String>>();
		String currentAppletId = null;
		String str;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(stringReader);

			// read the parameter information
			int lineNumber = 0;
			while ((str = reader.readLine()) != null) {
				lineNumber = lineNumber + 1;
				// first, see if this is start applet parameter line
				if (str.startsWith("<applet_id=") && str.endsWith(">")) {
					// parse the applet id
					currentAppletId = str.substring("<applet_id=".length(), str.length() - 1);

					// A repeated applet id keeps adding to the same map, and a later value for a
					// name overwrites the earlier one.
					if (parameters.get(currentAppletId) == null) {
						// stores the map with this applet id
						HashMap<String, String> map = new HashMap<String, String>();
						parameters.put(currentAppletId, map);
					}
					continue;
				}

				// if not processed the applet id yet, do nothing
				if (currentAppletId == null) {
					// Everything before the first applet_id line is ignored.
					continue;
				}

				// skip empty lines
				if (str.length() <= 0) {
					continue;
				}

				// skip lines starting with "#"
				if (str.startsWith("#")) {
					continue;
				}

				// at this point, the line must contain a pair <parameter_name>=<parameter_value>
				HashMap<String, String> map = parameters.get(currentAppletId);
				// the limit -1 keeps trailing empty strings, so "name=" yields an empty value and
				// "a=b==" is rejoined as name "a" with value "b==".
				String[] paramAndValue = str.split("=", -1);
				if (paramAndValue.length == 2) {
					map.put(paramAndValue[0], paramAndValue[1]);
				} else if (paramAndValue.length == 1) {
					// the parameter exists but with an empty value
					map.put(paramAndValue[0], "");
				} else if (paramAndValue.length > 2) {
					// the value itself contains '=' signs
					String paramName = paramAndValue[0];
					String value = "";
					for (int i = 1; i < paramAndValue.length; i++) {
						value = value + paramAndValue[i];
						if (i + 1 < paramAndValue.length) {
							value = value + "=";
						}
					}
					map.put(paramName, value);
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return parameters;
	}

}
