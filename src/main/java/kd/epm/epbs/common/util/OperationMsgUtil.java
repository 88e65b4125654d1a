/*
 * Builds the localized success and failure messages for save, delete, copy, enable and disable.
 * Every method but getSaveSucTip returns a MultiLangEnumBridge that holds a text, its resource
 * key, the epm-epbs-common project and, where the text has a %s slot, the record number; the text
 * is loaded later through loadKDString. getSaveSucTip loads its text at once and returns a String.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The standard messages of operations.
 */
public class OperationMsgUtil {
    /**
     * Keys OperationMsgUtil_0 to _9 are all in use here, so a new message needs a key outside that
     * range.
     */
    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，保存成功。", "OperationMsgUtil_1", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，删除成功。", "OperationMsgUtil_2", "epm-epbs-common", number);
    }

    /**
     * Takes no number because its text has no %s slot.
     */
    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("成功", "OperationMsgUtil_7", "epm-epbs-common");
    }

    public static MultiLangEnumBridge getCopySucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，复制成功。", "OperationMsgUtil_8", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getDeleteFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，删除失败。", "OperationMsgUtil_9", "epm-epbs-common", number);
    }

    /**
     * Loaded immediately in the request's language and returned as plain text, unlike the bridges
     * the other methods return.
     */
    public static String getSaveSucTip() {
        return ResManager.loadKDString("保存成功。", "OperationMsgUtil_0", "epm-epbs-common");
    }

    /**
     * Enable and disable come as success and failure pairs under keys _3 to _6, and each is
     * formatted with the record's number.
     */
    public static MultiLangEnumBridge getEnableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，启用成功。", "OperationMsgUtil_3", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getEnableFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，启用失败。", "OperationMsgUtil_4", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getDisableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，禁用成功。", "OperationMsgUtil_5", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getDisableFailWithNumber(String number) {
        return new MultiLangEnumBridge("编码“%s”，禁用失败。", "OperationMsgUtil_6", "epm-epbs-common", number);
    }
}
