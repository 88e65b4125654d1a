/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel;

    /** The answer as a number. */
    public int getValue() {
        return ordinal();
    }
}
