/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private StyleCss inlineStyleCss;

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }
}
