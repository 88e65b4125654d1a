package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens pages on the right-hand side of an app: a tab of the app's page, or a tab of the main window.
 */
public class OpenStyleUtil {
    public static void setRightOpenStyle4NewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.setAppId(appId);
        parameter.setParentPageId(view.getPageId());
    }

    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId(appId);
    }
}
