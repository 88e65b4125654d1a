/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

/** A column whose text is computed from an expression over the row. */
public class DynamicTextListColumn extends AbstractListColumn {
    private String formatExpression;

    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
