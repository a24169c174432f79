package fenrevel;

import java.util.Enumeration;

/** Text macros expanded in a group definition before it is split: each "{name}" becomes its text. */
public class Macro {

	FastHashtable macros;

	public Macro(FastHashtable macros) {
		this.macros = macros;
	}

	public String applyTo(String text) {
		for (Enumeration e = macros.keys(); e.hasMoreElements(); ) {
			Object name = e.nextElement();
			text = Statics.findReplace(text, "{" + name + "}", String.valueOf(macros.get(name)));
		}
		return text;
	}
}
