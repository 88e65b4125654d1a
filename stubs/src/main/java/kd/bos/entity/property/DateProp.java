/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        this.kind = "date";
    }

    public DateProp(String name) {
        super(name, "date");
    }
}
