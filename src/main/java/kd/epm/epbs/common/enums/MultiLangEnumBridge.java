package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * A resource string kept by its text, key and resource project, loaded in the current language when
 * needed; arguments are formatted into the text.
 */
public class MultiLangEnumBridge implements Serializable {
    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, args);
    }

    /** The text in the current language. */
    public String getDescription() {
        return loadKDString();
    }

    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
