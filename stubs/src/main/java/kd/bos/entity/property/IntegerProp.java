/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this.kind = "integer";
    }

    public IntegerProp(String name) {
        super(name, "integer");
    }
}
