/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InCurrentForm, InContainer, Floating, NewWindow
}
