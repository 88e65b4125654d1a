/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a report list, or a group of columns: its field key and caption. */
public abstract class AbstractReportColumn implements Serializable {
    protected String fieldKey;
    protected LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption == null ? new LocaleString(fieldKey) : caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
