package kd.epm.epbs.business.model.enummanaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * An action of the enum manager on values of an enum, run from the page that shows them; it tells the
 * user on that page what it did or why it did nothing.
 */
public abstract class AbstractEnumAction {
    protected static final String PROJECT = "epm-epbs-business";

    protected final IFormView view;
    protected final long modelId;
    protected final long enumItemId;
    protected final List<Long> selectedValueIds;

    protected AbstractEnumAction(IFormView view, long modelId, long enumItemId, List<Long> selectedValueIds) {
        this.view = view;
        this.modelId = modelId;
        this.enumItemId = enumItemId;
        this.selectedValueIds = selectedValueIds == null ? new ArrayList<>() : selectedValueIds;
    }

    public abstract void doAction();

    protected EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    protected String getValueEntity() {
        return getModelCache().getMetaDataEntity("epbs_enum_val");
    }

    /** These values of the enum (id, number, parent, longnumber, level, dseq), in the order given; ids of no value of the enum are left out. */
    protected List<DynamicObject> getValues(List<Long> ids) {
        List<DynamicObject> values = new ArrayList<>();
        if (ids.isEmpty()) {
            return values;
        }
        List<DynamicObject> found = new ArrayList<>(QueryServiceHelper.query(getValueEntity(), "id,number,parent,longnumber,level,dseq",
                new QFilter("enumitemid", "=", enumItemId).and("id", "in", ids).toArray()));
        for (Long id : ids) {
            found.stream().filter(v -> id != null && v.getLong("id") == id).findFirst().ifPresent(values::add);
        }
        return values;
    }
}
