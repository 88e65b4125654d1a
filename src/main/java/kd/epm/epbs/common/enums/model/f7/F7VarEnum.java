package kd.epm.epbs.common.enums.model.f7;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Variables a member selector offers besides real members: the current member of the context.
 */
public enum F7VarEnum {
    Cur(-1L, "Cur", new MultiLangEnumBridge("当前成员", "F7VarEnum_0", "epm-epbs-common"));

    private final Long id;
    private final String number;
    private final MultiLangEnumBridge name;

    F7VarEnum(Long id, String number, MultiLangEnumBridge name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
