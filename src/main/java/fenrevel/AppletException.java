/*
 * Checked exception type with an optional message and no added behavior.
 */
package fenrevel;

class AppletException extends Exception {

    public AppletException(String s) {
        super(s);
    }

    public AppletException() {
        super();
    }
}
