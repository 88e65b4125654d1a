/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a date field. */
public class DateEdit extends FieldEdit {
}
