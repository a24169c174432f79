/*
 * Builds the message area and button once in the constructor. Both the OK button and the window's
 * close box reach close through the old AWT action and handleEvent methods; close removes the
 * window before it touches the owner.
 */
package fenrevel;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;

/** Shows a message of one or more lines with an OK button; closing it enables the owner again. */
public class NoticeDialog extends Dialog {

	SAE_SaveStateEx owner;
	Button ok = new Button("OK");

	public NoticeDialog(Frame f, String title, boolean modal, String message, SAE_SaveStateEx owner) {
		super(f, title, modal);
		this.owner = owner;
		TextArea text = new TextArea(message, 6, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		add("Center", text);
		Panel p = new Panel();
		p.add(ok);
		add("South", p);
		pack();
	}

	public boolean action(Event evt, Object arg) {
		if (evt.target == ok) {
			close();
			return true;
		}
		return false;
	}

	public boolean handleEvent(Event evt) {
		if (evt.id == Event.WINDOW_DESTROY) {
			close();
			return true;
		}
		return super.handleEvent(evt);
	}

	void close() {
		dispose();
		// A null owner is allowed; closing then only disposes the dialog.
		if (owner != null) owner.setEnable(true);
	}
}
