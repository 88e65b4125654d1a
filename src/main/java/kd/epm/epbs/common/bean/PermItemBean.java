package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The permission item a button is guarded by, and the form whose permission it is.
 */
public class PermItemBean implements Serializable {
    private final String permItemId;
    private final String tarFormId;

    public PermItemBean(String permItemId, String tarFormId) {
        this.permItemId = permItemId;
        this.tarFormId = tarFormId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getTarFormId() {
        return tarFormId;
    }
}
