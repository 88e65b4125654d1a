/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.field;

/** The edit of a combo field holding several values (",a,b,"). */
public class MulComboEdit extends ComboEdit {
}
