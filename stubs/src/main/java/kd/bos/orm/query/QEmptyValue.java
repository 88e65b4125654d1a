/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.orm.query;

import java.io.Serializable;

/** The value of a condition on an empty field ("= empty"). */
public class QEmptyValue implements Serializable {
    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "empty";
    }
}
