/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

/** The kind of a message box. */
public enum MessageTypes {
    Default
}
