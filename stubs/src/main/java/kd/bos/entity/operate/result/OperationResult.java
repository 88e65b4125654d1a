/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** What an operation did: the records it succeeded on and the checks it failed. */
public class OperationResult {
    private List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.isSuccess();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return String.join("\n", validateResult.getErrors());
    }
}
