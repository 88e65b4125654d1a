package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of an authorization set: its group id, its parts in order, and whether what it names is granted
 * unless a role says otherwise (has permission) or refused unless a role grants it.
 */
public class AuthSetRowBean implements Serializable {
    private final Long groupId;
    private final List<AuthSetDetailBean> details = new ArrayList<>();
    private boolean hasPerm;

    public AuthSetRowBean(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public List<AuthSetDetailBean> getDetails() {
        return details;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
