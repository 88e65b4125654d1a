/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        this.kind = "decimal";
    }

    public DecimalProp(String name) {
        super(name, "decimal");
    }
}
