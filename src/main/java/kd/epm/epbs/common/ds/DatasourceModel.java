/*
 * Holds how to reach one data source. The address, user name and password are fixed when the
 * object is built, but the storage type is not a constructor argument. Implementing Serializable
 * lets instances be stored or sent whole.
 */
package kd.epm.epbs.common.ds;

import java.io.Serializable;

import kd.epm.epbs.common.enums.DataSourceTypeEnum;

/**
 * How to reach a data source: its service address and credentials.
 */
public class DatasourceModel implements Serializable {
    private final String connectUrl;
    private final String username;
    private final String password;
    /**
     * Stays null until setDataSourceType is called; it is the only field that can change after
     * construction.
     */
    private DataSourceTypeEnum dataSourceType;

    public DatasourceModel(String connectUrl, String username, String password) {
        this.connectUrl = connectUrl;
        this.username = username;
        this.password = password;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setDataSourceType(DataSourceTypeEnum dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
}
