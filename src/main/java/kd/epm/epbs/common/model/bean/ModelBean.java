/*
 * Adds the model's own id, fixed at construction, to the number, show number, source app, app
 * numbers and data source that are passed to BaseModelBean.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.BaseModelBean;

/**
 * A model record (epbs_model) with its id.
 */
public class ModelBean extends BaseModelBean {
    private final long id;

    public ModelBean(long id, String number, String showNumber, String srcAppNum, String appNums, long dataSource) {
        super(number, showNumber, srcAppNum, appNums, dataSource);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
