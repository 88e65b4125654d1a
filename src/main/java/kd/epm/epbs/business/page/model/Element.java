package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * A control that a page makes by code: its caption (name), its key (sign), the field it edits (when it
 * edits one) and its value, kept in the page cache.
 */
public abstract class Element implements Serializable {
    private static final String VALUE_PREFIX = "element_value_";

    protected final String name;
    protected final String sign;
    protected final String entityNumber;
    /** Used while the page is built; not kept with the page. */
    private transient Consumer<ControlAp> customStyle;
    private final kd.bos.metadata.form.Style style = new kd.bos.metadata.form.Style();
    private boolean mustInput;

    protected Element(String name, String sign, String entityNumber) {
        this.name = name;
        this.sign = sign;
        this.entityNumber = entityNumber;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }

    /** The layout style (margins, paddings) the control gets. */
    public kd.bos.metadata.form.Style getStyle() {
        return style;
    }

    /** Whether the user must give the element a value. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** An element needs a key. */
    public void check(IFormView view) {
        if (sign == null || sign.trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("控件“%s”没有标识。", "Element_0", "epm-epbs-business"), name));
        }
    }

    /** The field this element edits, or null for a plain control. */
    public FieldProp createProperty() {
        return null;
    }

    protected abstract Control createControl();

    public Control getControl(IFormView view) {
        Control control = createControl();
        control.setKey(sign);
        control.setView(view);
        return control;
    }

    /** The layout metadata of the control, with the custom style applied. */
    public ControlAp createControlAp() {
        ControlAp ap = newControlAp();
        ap.setKey(sign);
        ap.setStyle(style);
        if (customStyle != null) {
            customStyle.accept(ap);
        }
        return ap;
    }

    /** The layout metadata of this kind of control (a field's for an element that edits a field). */
    protected ControlAp newControlAp() {
        return createProperty() == null ? new ControlAp() : new kd.bos.metadata.form.control.FieldAp();
    }

    public void setValue(IPageCache pageCache, Object value) {
        if (value == null) {
            pageCache.remove(VALUE_PREFIX + sign);
        } else {
            pageCache.put(VALUE_PREFIX + sign, ObjectSerialUtil.toByteSerialized(value));
        }
    }

    public Object getValue(IPageCache pageCache) {
        String serial = pageCache.get(VALUE_PREFIX + sign);
        return serial == null ? null : ObjectSerialUtil.deSerializedBytes(serial);
    }
}
