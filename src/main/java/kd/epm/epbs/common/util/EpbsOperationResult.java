package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Whether a service call succeeded, its message and its data (of type T).
 */
public class EpbsOperationResult<T> implements Serializable {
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

    @SuppressWarnings("unchecked")
    public T getData() {
        return (T) data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
