package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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
        Optional<String> message = validate(view);
        message.ifPresent(view::showTipNotification);
        return message.isPresent();
    }

    /** The message naming the empty required fields; empty when all are filled. */
    public static Optional<String> validate(IFormView view) {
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
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("请填写“%s”。", "ControlValIfNullUtil_0", "epm-epbs-common"), String.join("”、“", empty)));
    }
}
