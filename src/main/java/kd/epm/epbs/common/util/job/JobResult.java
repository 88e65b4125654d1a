package kd.epm.epbs.common.util.job;

import java.io.Serializable;

/**
 * What a background task reports: a code ("200" done, "500" failed), a message and its data.
 */
public class JobResult implements Serializable {
    private final String code;
    private final String message;
    private Object data;

    public JobResult(String code) {
        this(code, null);
    }

    public JobResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
