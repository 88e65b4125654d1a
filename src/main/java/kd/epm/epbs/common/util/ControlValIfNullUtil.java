package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;

/**
 * Checks the required fields of a page before it acts on them.
 */
public class ControlValIfNullUtil {
    /** True when a required field is empty; the tip names every empty one. */
    public static boolean validateFail2ShowTips(IFormView view) {
        List<String> empty = new ArrayList<>();
        for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).isMustInput()) {
                Object v = view.getModel().getValue(p.getName());
                String text = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
                if (StringUtils.isEmpty(text)) {
                    empty.add(((FieldProp) p).getDisplayName().getLocaleValue());
                }
            }
        }
        if (empty.isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ControlValIfNullUtil_0", "epm-epbs-common"), String.join("”、“", empty)));
        return true;
    }
}
