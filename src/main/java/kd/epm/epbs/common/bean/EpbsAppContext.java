package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * What is handed to an app's service: the app and the data of the call.
 */
public class EpbsAppContext<T> implements Serializable {
    private final AppTypeEnum appType;
    private final T data;

    public EpbsAppContext(AppTypeEnum appType, T data) {
        this.appType = appType;
        this.data = data;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public T getData() {
        return data;
    }
}
