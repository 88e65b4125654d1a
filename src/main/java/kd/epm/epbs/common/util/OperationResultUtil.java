package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Shows the user why an operation failed, or throws it.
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

    /** Throws why the operation failed (a KDBizException); a successful operation throws nothing. */
    public static void throwOperationResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
