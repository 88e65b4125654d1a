/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.property;

/** A text field; it holds at most its length of characters (255 unless the metadata gives "length"). */
public class TextProp extends FieldProp {
    private int maxLenth = 255;

    public TextProp() {
        this.kind = "text";
    }

    public TextProp(String name) {
        super(name, "text");
    }

    protected TextProp(String name, String kind) {
        super(name, kind);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
