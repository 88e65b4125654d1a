/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this.kind = "datetime";
    }

    public DateTimeProp(String name) {
        super(name, "datetime");
    }
}
