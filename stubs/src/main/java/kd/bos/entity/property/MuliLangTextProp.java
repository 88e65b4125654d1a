/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

/** A text field with a value per language. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        this.kind = "multilang";
    }

    public MuliLangTextProp(String name) {
        super(name, "multilang");
    }
}
