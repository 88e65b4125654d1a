/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

/** What a confirm asks about (it sets the dialog's look). */
public enum ConfirmTypes {
    Default, Delete, Save
}
