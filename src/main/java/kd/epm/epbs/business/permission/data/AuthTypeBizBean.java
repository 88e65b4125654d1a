package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * A kind of authorization an app offers (a first-level tab of its authorization set).
 */
public class AuthTypeBizBean implements Serializable {
    private final AuthTypeEnum authType;

    public AuthTypeBizBean(AuthTypeEnum authType) {
        this.authType = authType;
    }

    public AuthTypeEnum getAuthType() {
        return authType;
    }
}
