package kd.epm.epbs.common.cache.model.epdm;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The data-management app's data models taken as one model: a fixed id and a name. Authorization sets and
 * data roles of the app are kept under this id.
 */
public class EpdmModelBean implements Serializable {
    public static final long EPDM_MODEL_ID = 2002574111513845493L;
    static final EpdmModelBean INSTANCE = new EpdmModelBean();

    private final MultiLangEnumBridge name = new MultiLangEnumBridge("数据模型目录", "EpdmModelBean_0", "epm-epbs-common");

    public long getId() {
        return EPDM_MODEL_ID;
    }

    public String getNameString() {
        return name.loadKDString();
    }
}
