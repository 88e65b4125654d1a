package kd.epm.epbs.common.model;

import kd.bos.form.IFormView;

/**
 * Marks plug-ins that work on the suite's metadata entities. An app keeps its own copy of a suite entity
 * under its number: "epbs_model" in app "abc" is "abc_model".
 */
public interface IMetaDataEntity {
    default String getMetaDataEntity(IFormView view, String baseEntityNumber) {
        String appNum = view.getFormShowParameter().getAppId();
        return appNum == null || appNum.isEmpty() ? baseEntityNumber : baseEntityNumber.replaceFirst("epbs", appNum);
    }
}
