package kd.epm.epbs.common.openapi.bean;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * A query sent to another tenant: the entity (form id), the fields, the filter and the app it is for.
 */
public class EpbsCommonWebApiRequest implements Serializable {
    private String formId;
    private String fields;
    private String qFilter;
    private String appNum;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    /** The filter as the serialized text it travels in; null for none. */
    public String getQFilterText() {
        return qFilter;
    }

    public void setQFilter(QFilter filter) {
        this.qFilter = filter == null ? null : filter.toSerializedString();
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
