/*
 * Shows a dialog for naming, describing, sharing and mailing a saved view state, with an option to
 * make it the initial state, and passes the choice to the owning SAE_SaveStateEx. The constructor
 * loads the button and label texts and builds the form. action() reads the fields and calls the
 * owner's saveState or deleteState. Every exit goes through close(), which disposes the dialog and
 * re-enables the owner.
 */
package fenrevel;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Saves the current view as a new state or over the selected one, or deletes the selected state,
 * through SAE_SaveStateEx. The texts of the dialog are read from the properties file at
 * save_state.dialog (keys name, description, shared, initial, mailto, save, save_new, delete,
 * help, cancel); a missing key keeps the English text. Help opens save_state.helpURL.
 */
public class StateManagerDialog extends Dialog {

	SAE_SaveStateEx owner;
	SupportApplet applet;
	/**
	 * Element 0 is passed to the owner as the state's key, and elements 2 and 3 prefill the name
	 * and description; null means no state is selected.
	 */
	String[] selectedState;
	int selIndex;
	String helpUrl;
	Properties texts = new Properties();

	TextField name = new TextField(30);
	TextField description = new TextField(30);
	TextField mailto = new TextField(30);
	Checkbox shared;
	Checkbox initial;
	Button save, saveNew, delete, help, cancel;

	public StateManagerDialog(Frame f, String title, boolean modal, String[] selectedState,
			boolean isShared, boolean isDisabled, int selIndex, SupportApplet applet,
			String dialogUrl, String helpUrl, SAE_SaveStateEx owner) {
		super(f, title, modal);
		this.owner = owner;
		this.applet = applet;
		this.selectedState = selectedState;
		this.selIndex = selIndex;
		this.helpUrl = helpUrl;
		// A failed load is only logged, so texts stays empty and every text() call returns its
		// English default.
		try {
			InputStream in = new URL(applet.getDocumentBase(), dialogUrl).openStream();
			texts.load(in);
			in.close();
		} catch (Exception e) {
			System.err.println("WARNING: can't read save_state.dialog " + dialogUrl + ": " + e);
		}
		shared = new Checkbox(text("shared", "Shared with other users"), isShared);
		initial = new Checkbox(text("initial", "Set as initial state"), false);
		if (selectedState != null) {
			name.setText(selectedState[2]);
			if (selectedState[3] != null) description.setText(selectedState[3]);
		}

		Panel fields = new Panel(new GridLayout(0, 2, 4, 4));
		fields.add(new Label(text("name", "Name:")));
		fields.add(name);
		fields.add(new Label(text("description", "Description:")));
		fields.add(description);
		fields.add(new Label(text("mailto", "Mail to:")));
		fields.add(mailto);
		fields.add(shared);
		fields.add(initial);
		add("Center", fields);

		Panel buttons = new Panel();
		save = new Button(text("save", "Save"));
		saveNew = new Button(text("save_new", "Save as New"));
		delete = new Button(text("delete", "Delete"));
		help = new Button(text("help", "Help"));
		cancel = new Button(text("cancel", "Cancel"));
		buttons.add(save);
		buttons.add(saveNew);
		buttons.add(delete);
		// Without a help URL the button is never added, so the help branch of action() cannot run
		// with a null URL.
		if (helpUrl != null) buttons.add(help);
		buttons.add(cancel);
		add("South", buttons);
		// the selected state can be overwritten or deleted only when there is one; the state
		// that is currently applied can't be deleted
		save.setEnabled(selectedState != null);
		delete.setEnabled(selectedState != null && !isDisabled);
		pack();
	}

	String text(String key, String dflt) {
		return texts.getProperty(key, dflt);
	}

	public boolean action(Event evt, Object arg) {
		String mail = mailto.getText().trim();
		if (evt.target == save || evt.target == saveNew) {
			// A blank name keeps the dialog open and moves focus to the name field instead of
			// saving.
			if (name.getText().trim().length() == 0) {
				name.requestFocus();
				return true;
			}
			boolean isNew = (evt.target == saveNew);
			// Closing first re-enables the owner before saveState runs.
			close();
			// Save as New sends a null key and index -1, flags go as "t" or "f", and a blank mail
			// address becomes null.
			owner.saveState(isNew ? null : selectedState[0], name.getText().trim(),
					description.getText().trim(), shared.getState() ? "t" : "f",
					mail.length() == 0 ? null : mail, isNew ? -1 : selIndex,
					initial.getState() ? "t" : "f");
			return true;
		}
		if (evt.target == delete) {
			close();
			// The delete button is enabled only when a state is selected, so selectedState is
			// non-null here.
			owner.deleteState(selectedState[0], selIndex);
			return true;
		}
		if (evt.target == help) {
			try {
				applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), helpUrl), "HC_STATE_HELP");
			} catch (Exception e) {
				System.err.println("ERROR: save_state.helpURL is malformed: " + helpUrl);
			}
			return true;
		}
		if (evt.target == cancel) {
			close();
			return true;
		}
		// False lets the event pass on to other handlers.
		return false;
	}

	public boolean handleEvent(Event evt) {
		// Closing the window acts like Cancel, so the owner is re-enabled.
		if (evt.id == Event.WINDOW_DESTROY) {
			close();
			return true;
		}
		return super.handleEvent(evt);
	}

	void close() {
		dispose();
		owner.setEnable(true);
	}
}
