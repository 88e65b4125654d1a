package kd.epm.epbs.common.thirdapp.isc.bean;

import java.io.Serializable;

/**
 * The state of an execution of the integration service: whether it ended well, and its state text.
 */
public class IscStateResult implements Serializable {
    private final boolean success;
    private final String state;

    public IscStateResult(boolean success, String state) {
        this.success = success;
        this.state = state;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getState() {
        return state;
    }
}
