/*
 * Each constant pairs a lower-case number with a translatable name for an operation-log entry.
 * Through IOperationTypeInfo, callers read the number and get the name as a MultiLangEnumBridge
 * rather than as text. getNameString turns that name into text in the language current at the time
 * of the call.
 */
package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

/**
 * The operations the suite writes to the operation log.
 */
public enum OperationTypeEnum implements IOperationTypeInfo {
    ADD("add", new MultiLangEnumBridge("新增", "OperationTypeEnum_0", "epm-epbs-common")),
    UPDATE("update", new MultiLangEnumBridge("修改", "OperationTypeEnum_1", "epm-epbs-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_2", "epm-epbs-common")),
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_3", "epm-epbs-common")),
    ENABLE("enable", new MultiLangEnumBridge("启用", "OperationTypeEnum_4", "epm-epbs-common")),
    DISABLE("disable", new MultiLangEnumBridge("禁用", "OperationTypeEnum_5", "epm-epbs-common")),
    EXPORT("export", new MultiLangEnumBridge("引出", "OperationTypeEnum_6", "epm-epbs-common")),
    IMPORT("import", new MultiLangEnumBridge("引入", "OperationTypeEnum_7", "epm-epbs-common")),
    LOOKUP("lookup", new MultiLangEnumBridge("查看", "OperationTypeEnum_8", "epm-epbs-common")),
    VALIDATE("validate", new MultiLangEnumBridge("验证", "OperationTypeEnum_9", "epm-epbs-common")),
    EXIT("exit", new MultiLangEnumBridge("退出", "OperationTypeEnum_10", "epm-epbs-common")),
    COPY("copy", new MultiLangEnumBridge("复制", "OperationTypeEnum_11", "epm-epbs-common")),
    BACK_EDIT("backedit", new MultiLangEnumBridge("退回修改", "OperationTypeEnum_12", "epm-epbs-common"));

    /**
     * The lower-case key of the operation. For example, BACK_EDIT's key is "backedit", which has
     * no underscore, so the key cannot be derived from the constant name.
     */
    private final String number;
    private final MultiLangEnumBridge name;

    OperationTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Returns the bridge itself rather than loaded text, so the caller decides when to resolve it
     * and in which language.
     */
    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }

    /** The name in the current language. */
    public String getNameString() {
        return name.loadKDString();
    }
}
