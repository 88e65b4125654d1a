package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * A field of a union (integrated) model: either a field of an existing business model (its source), or a
 * plain field of its own with a number, name, data type and size.
 */
public class UnionBizModelField implements Serializable {
    private final String number;
    private final String name;
    private final String description;
    private final String dataType;
    private final int fieldSize;
    private final boolean metric;
    private final BizModelFieldInfoBean bizModelFieldInfo;

    public UnionBizModelField(String number, String name, String description, String dataType, int fieldSize, boolean metric,
                              BizModelFieldInfoBean bizModelFieldInfo) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.fieldSize = fieldSize;
        this.metric = metric;
        this.bizModelFieldInfo = bizModelFieldInfo;
    }

    /** The field of a business model this one is, null for a field of its own. */
    public BizModelFieldInfoBean getBizModelFieldInfo() {
        return bizModelFieldInfo;
    }

    /**
     * The field of its own as a new epbs_relationmodelentity record (not stored, a new id): a plain field
     * of the data type (text when none is given) and its size.
     */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
        String type = dataType == null ? BizModelErDataTypeEnum.STRING.getCode() : dataType;
        field.set("id", GlobalIdUtil.genGlobalLongId());
        field.set("number", number);
        field.set("name", name == null ? null : new LocaleString(name));
        field.set("description", description == null ? null : new LocaleString(description));
        field.set("type", RelationTypeEnum.NOTHING.getType());
        field.set("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue());
        field.set("datatye", type);
        field.set("fieldsize", fieldSize);
        field.set("ismetric", metric);
        field.set("ismustinput", false);
        field.set("mddimtype", MDDimTypeEnum.getMDDimTypeEnum(RelationTypeEnum.NOTHING.getType(), metric).getType());
        field.set("aggoprttype", BizModelStorageTypeEnum.STORED.getValue());
        return field;
    }
}
