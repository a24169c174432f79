/*
 * Checks that SAE_SaveStateEx saves state only after updates stop arriving. The anonymous subclass
 * overrides saveState to record its id and selection index in saved, and updates come in through
 * receivePOmessage. With a 400 ms delay, a burst of five updates saves nothing at first and then
 * saves once, with id __AUTO_STATE__ and index -1. An update received while applyingInitialState
 * is set saves nothing.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import postoffice.HCUpdateMessage;

public class AutoSaveThreadTest {

	@Test
	public void aBurstOfUpdatesSavesOnceAfterTheDelay() throws Exception {
		final StringBuffer saved = new StringBuffer();
		SAE_SaveStateEx e = new SAE_SaveStateEx(null, null, null, null) {
			public boolean saveState(String id, String label, String desc, String shared, String mailto,
					int selIndex, String setInitial) {
				saved.append(id + "/" + selIndex + " ");
				return true;
			}
		};
		e.autoSaveEnabled = true;
		e.autoSaveDelayMs = 400;
		// Each 100 ms gap is shorter than the 400 ms delay, so the burst ends with no save yet
		// due.
		for (int i = 0; i < 5; i++) {
			e.receivePOmessage(new HCUpdateMessage(null, 0));
			Thread.sleep(100);
		}
		assertEquals("", saved.toString());
		Thread.sleep(600);
		assertEquals("__AUTO_STATE__/-1 ", saved.toString());

		// while the initial state is applied, updates don't save
		e.applyingInitialState = true;
		e.receivePOmessage(new HCUpdateMessage(null, 0));
		e.applyingInitialState = false;
		Thread.sleep(600);
		assertEquals("__AUTO_STATE__/-1 ", saved.toString());
		e.receivePOmessage(new HCUpdateMessage(null, 0));
		Thread.sleep(600);
		assertEquals("__AUTO_STATE__/-1 __AUTO_STATE__/-1 ", saved.toString());
	}
}
