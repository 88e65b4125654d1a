/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a date field. */
public class DateEdit extends FieldEdit {
    /** The earliest date the picker offers. */
    public void setMinDate(java.util.Date minDate) {
        host.Client.record(view, "min date " + key + ": " + (minDate == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minDate)));
    }
}
