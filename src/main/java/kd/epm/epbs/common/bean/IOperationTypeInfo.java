package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation as the operation log names it: its number and its display name.
 */
public interface IOperationTypeInfo {
    String getNumber();

    MultiLangEnumBridge getName();
}
