package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Whether a service call succeeded, its message and its data.
 */
public class EpbsOperationResult implements Serializable {
    private boolean success = true;
    private String msg;
    private Object data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this(success, msg, null);
    }

    public EpbsOperationResult(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
