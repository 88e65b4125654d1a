/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.base;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

/** Opens the edit form of a base-data record. */
public class BaseShowParameter extends BillShowParameter {
    /** The parameter of a base-data edit form from the keys "formId" and "pkId" (the record it opens). */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId((String) parameters.get("formId"));
        p.setPkId(parameters.get("pkId"));
        return p;
    }
}
