/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        this.kind = "boolean";
    }

    public BooleanProp(String name) {
        super(name, "boolean");
    }
}
