/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a date-and-time field. */
public class DateTimeEdit extends DateEdit {
}
