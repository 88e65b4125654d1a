/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        this.kind = "multilang";
    }

    public MuliLangTextProp(String name) {
        super(name, "multilang");
    }
}
