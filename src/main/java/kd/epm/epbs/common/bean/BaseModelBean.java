package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A model as pages keep it: its numbers (the cube number and the database number shown), the app it was
 * made in, the apps that use it and its data source.
 */
public class BaseModelBean implements Serializable {
    private final String number;
    private final String showNumber;
    private final String srcAppNum;
    private final List<String> appNums = new ArrayList<>();
    private final long dataSource;

    public BaseModelBean(String number, String showNumber, String srcAppNum, String appNums, long dataSource) {
        this.number = number;
        this.showNumber = showNumber;
        this.srcAppNum = srcAppNum;
        this.dataSource = dataSource;
        for (String app : appNums == null ? new String[0] : appNums.split(",")) {
            if (!app.trim().isEmpty()) {
                this.appNums.add(app.trim());
            }
        }
    }

    public String getNumber() {
        return number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    public Collection<String> getAppNums() {
        return appNums;
    }

    public long getDataSource() {
        return dataSource;
    }
}
