/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

public class Button extends Control implements kd.bos.form.control.events.ISuportClick {
}
