package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * Shows the user why an operation failed.
 */
public class OperationResultUtil {
    public static void showOperationResult(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
