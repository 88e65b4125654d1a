package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Writing page fields that may not be on every page that shares a plug-in.
 */
public class CommonServiceHelper {
    /** The field of billFormId that references baseEntityId (its first such base-data field), or "". */
    public static String getRefField(String baseEntityId, String billFormId) {
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(billFormId).getProperties()) {
            if (p instanceof BasedataProp && baseEntityId.equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return "";
    }

    public static void setModelValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The stack trace of an error, as text. */
    public static String getStackTraceStr(Throwable e) {
        java.io.StringWriter text = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }

    /** Sets the field only when the page has it. */
    public static void setModelValue2Check(IFormView view, String key, Object value) {
        if (view.getModel().getDataEntityType().getProperty(key) != null) {
            view.getModel().setValue(key, value);
        }
    }
}
