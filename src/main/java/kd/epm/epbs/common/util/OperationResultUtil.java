package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Shows the user why an operation failed.
 */
public class OperationResultUtil {
    public static void showOperationResult(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }

    /** The operation's name, then why it failed. */
    public static void showOperationResult(IFormView view, OperationResult result, String opName) {
        view.showErrorNotification(opName + "：" + result.getMessage());
    }

    /** Why the operation failed, under a title (the page cache and the options are not needed to show it). */
    public static void showOperationResult(String title, OperationResult result, IPageCache pageCache, IFormView view, Object options) {
        view.showErrorNotification(title + "：" + result.getMessage());
    }
}
