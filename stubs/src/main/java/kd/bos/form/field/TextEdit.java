/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a text field. */
public class TextEdit extends FieldEdit {
}
