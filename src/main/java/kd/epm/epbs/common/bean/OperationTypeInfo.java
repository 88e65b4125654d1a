/*
 * Keeps an operation's number and display name, both fixed at construction, and returns them
 * unchanged through the interface's getters.
 */
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation named for a log: its number and name.
 */
public class OperationTypeInfo implements IOperationTypeInfo {
    private final String number;
    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }
}
