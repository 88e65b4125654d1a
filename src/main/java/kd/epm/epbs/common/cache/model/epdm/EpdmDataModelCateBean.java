package kd.epm.epbs.common.cache.model.epdm;

import java.io.Serializable;

/**
 * A catalog of the data-management app's data models, under its parent catalog (0 at the top).
 */
public class EpdmDataModelCateBean implements Serializable {
    private final long id;
    private final long parentId;
    private final String name;

    public EpdmDataModelCateBean(long id, long parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }
}
