package fenrevel;

import java.awt.Choice;

/**
 * The choice control of ADVCOMBO filters, a drop-in for java.awt.Choice: it posts the same 1.0
 * ACTION_EVENTs (arg = the selected item), and its drop-down sizes itself.
 */
public class AdvChoice extends Choice {
}
