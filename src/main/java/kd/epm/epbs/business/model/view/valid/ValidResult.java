package kd.epm.epbs.business.model.view.valid;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.util.StringUtils;

/**
 * The outcome of checking or importing something: a message for the whole of it, and messages by key
 * (for a sheet of an import, the key is the sheet row index as text). It is ok when it has no message
 * at all.
 *
 * @param <T> the type of the keys of the messages
 */
public class ValidResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errMsg;
    private final Map<T, String> validResultMap = new LinkedHashMap<>();

    public ValidResult() {
    }

    public ValidResult(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isOk() {
        return StringUtils.isEmpty(errMsg) && validResultMap.isEmpty();
    }

    /** The message for the whole; null when there is none. */
    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /** The messages by key, in the order they were added. */
    public Map<T, String> getValidResultMap() {
        return validResultMap;
    }

    /** Adds a message for a key; a second message for the same key is appended to the first. */
    public void addError(T key, String msg) {
        validResultMap.merge(key, msg, (a, b) -> a + "；" + b);
    }

    /** Whether there is a message for the key. */
    public boolean hasError(T key) {
        return validResultMap.containsKey(key);
    }
}
