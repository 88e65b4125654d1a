package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of an enum (epbs_enum_val) in the tree of the enum's values: its parent (null for a top
 * value) and its children in their order.
 */
public class EnumValueBean extends BaseBean {
    private static final long serialVersionUID = 1L;

    private EnumValueBean parent;
    private final List<EnumValueBean> children = new ArrayList<>();

    public EnumValueBean(Long id, String number) {
        super(id, number);
    }

    /** The parent value; null for a top value. */
    public EnumValueBean getParent() {
        return parent;
    }

    /** Puts the value under the parent, after the parent's other children. */
    public void setParent(EnumValueBean parent) {
        this.parent = parent;
        parent.children.add(this);
    }

    public List<EnumValueBean> getChildren() {
        return children;
    }
}
