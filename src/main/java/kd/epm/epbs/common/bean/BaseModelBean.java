package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A model as a page keeps it: its database (show) number and its data source.
 */
public class BaseModelBean implements Serializable {
    private final String showNumber;
    private final long dataSource;

    public BaseModelBean(String showNumber, long dataSource) {
        this.showNumber = showNumber;
        this.dataSource = dataSource;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public long getDataSource() {
        return dataSource;
    }
}
