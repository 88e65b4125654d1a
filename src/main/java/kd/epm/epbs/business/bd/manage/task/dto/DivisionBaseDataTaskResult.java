package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

/**
 * The outcome of a base-data background task: whether it worked, why not, and what it did.
 */
public class DivisionBaseDataTaskResult implements Serializable {
    private Boolean success = Boolean.TRUE;
    private String message;
    private DivisionBaseDataResult result = new DivisionBaseDataResult();

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DivisionBaseDataResult getResult() {
        return result;
    }

    public void setResult(DivisionBaseDataResult result) {
        this.result = result;
    }
}
