/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A field that refers to a record of another entity. */
public class BasedataField extends Field<String> {
    private int displayStyle;

    @Override
    public String getKind() {
        return "basedata";
    }

    public void setViewDetail(boolean viewDetail) {
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
    }
}
