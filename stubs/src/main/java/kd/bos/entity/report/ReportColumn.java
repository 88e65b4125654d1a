/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a report list: the field it shows, its type (a base-data column: the entity), width, style, and whether it is a link or hidden. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private LocaleString width;
    private int scale;
    private boolean noDisplayScaleZero;
    private ColumnStyle style;
    private boolean hyperlink;
    private boolean hide;
    private String entityId;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /** The entity a base-data column refers to (its cells hold the referenced records). */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
