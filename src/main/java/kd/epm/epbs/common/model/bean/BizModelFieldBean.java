/*
 * Holds one field of a business model, read from a loaded epbs_relationmodelentity record, and can
 * turn it back into a new, unsaved record of the same entity. The constructor copies each scalar
 * value, the view ids of the dimmembers entries and the rows of dimbasedatas into the bean's own
 * fields and lists. beanToDynamicObject writes them back under the same property names, and writes
 * a reference id of 0 as null. Since the bean keeps only values and lists, it can be serialized
 * apart from the record it came from. Rebuilding a record needs an EpbsModelCache to resolve the
 * entity numbers.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * A field of a business model (a row of epbs_relationmodelentity): what it refers to (a dimension and
 * its views, another model, base data values or nothing), its data type and how it is kept.
 */
public class BizModelFieldBean implements Serializable {
    private final long id;
    private final long modelId;
    private final long bizModelId;
    private final String number;
    private final LocaleString name;
    private final LocaleString description;
    private final String type;
    private final String createType;
    private final long dimensionId;
    private final long selectModelId;
    private final long businessDomainId;
    private final long baseDataId;
    private final boolean mustInput;
    private final String dataType;
    private final long enumId;
    private final int fieldSize;
    private final String mdDimType;
    private final boolean enable;
    private final String aggOprtType;
    private final boolean metric;
    private final boolean fromSource;
    private final int dseq;
    /**
     * View ids from the dimmembers entries, in entry order; empty when the field has no views.
     */
    private final List<Long> viewIds = new ArrayList<>();
    /**
     * One bean per dimbasedatas row, in row order; beanToDynamicObject writes them back in this
     * order.
     */
    private final List<RelationFieldBaseDatasBean> baseDataMembers = new ArrayList<>();

    /** The field as stored (a loaded epbs_relationmodelentity record with its entries). */
    public BizModelFieldBean(DynamicObject field) {
        // Reference properties are read through their "_id" property (model_id, dimension_id and
        // so on), so only the id is kept; beanToDynamicObject treats 0 as no reference for
        // dimension, business domain, base data and enum.
        this.id = field.getLong("id");
        this.modelId = field.getLong("model_id");
        this.bizModelId = field.getLong("bizmodel_id");
        this.number = field.getString("number");
        // Name and description go through locale, so the bean holds its own LocaleString and not
        // the record's value object.
        this.name = locale(field.get("name"));
        this.description = locale(field.get("description"));
        this.type = field.getString("type");
        this.createType = field.getString("createtype");
        this.dimensionId = field.getLong("dimension_id");
        this.selectModelId = field.getLong("selectmodelid");
        this.businessDomainId = field.getLong("businessdomainid_id");
        this.baseDataId = field.getLong("basedataid_id");
        this.mustInput = field.getBoolean("ismustinput");
        // The property is spelled "datatye" here and in beanToDynamicObject; both places must keep
        // the same spelling.
        this.dataType = field.getString("datatye");
        this.enumId = field.getLong("enum_id");
        this.fieldSize = field.getInt("fieldsize");
        this.mdDimType = field.getString("mddimtype");
        this.enable = field.getBoolean("isenable");
        this.aggOprtType = field.getString("aggoprttype");
        this.metric = field.getBoolean("ismetric");
        this.fromSource = field.getBoolean("isfromsource");
        this.dseq = field.getInt("dseq");
        // Each entry row gives only its view id; the rest of the entry is not kept.
        for (DynamicObject view : field.getDynamicObjectCollection("dimmembers")) {
            viewIds.add(view.getLong("view_id"));
        }
        for (DynamicObject bd : field.getDynamicObjectCollection("dimbasedatas")) {
            baseDataMembers.add(new RelationFieldBaseDatasBean(bd.getString("bdvalue"), bd.getLong("bdobjectid"), bd.getString("bdobjectname"),
                    bd.getString("bdfieldnumber"), bd.getString("bdfieldname"), bd.getBoolean("bdiscustom"), bd.getBoolean("bdenableflag")));
        }
    }

    /**
     * A LocaleString is rebuilt through fromMap; any other non-null value becomes a LocaleString
     * of its text, and null stays null.
     */
    private static LocaleString locale(Object value) {
        if (value instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) value);
        }
        return value == null ? null : new LocaleString(value.toString());
    }

    /**
     * Turns the stored type text into the relation kind (dimension, model, base data or none)
     * through RelationTypeEnum.
     */
    public RelationTypeEnum getRelationType() {
        return RelationTypeEnum.getRelationType(type);
    }

    /** The values a base-data field may take, in their order. */
    public List<RelationFieldBaseDatasBean> getBaseDataMembers() {
        // Returns the bean's own list, so changes made by a caller also show up in later
        // beanToDynamicObject results.
        return baseDataMembers;
    }

    /**
     * The field as an epbs_relationmodelentity record (not stored): the same id and values, its
     * dimension loaded, its views and base data values as entry rows.
     */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        // The entity number comes from the model cache rather than being fixed, so the record may
        // belong to an app's own copy of the entity.
        String entity = modelCache.getMetaDataEntity("epbs_relationmodelentity");
        DynamicObject field = BusinessDataServiceHelper.newDynamicObject(entity);
        // The bean's id is set on the new object, so it carries the stored field's id although it
        // was not loaded.
        field.set("id", id);
        field.set("model", modelId);
        field.set("bizmodel", bizModelId);
        field.set("number", number);
        field.set("name", name == null ? null : LocaleString.fromMap(name));
        field.set("description", description == null ? null : LocaleString.fromMap(description));
        field.set("type", type);
        field.set("createtype", createType);
        // The dimension is the only reference loaded as a full record, which costs one query per
        // call when it is set; the others are set by id.
        field.set("dimension", dimensionId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(dimensionId, modelCache.getMetaDataEntity("epbs_dimension")));
        // selectmodelid is a plain value, not a reference, so it is written even when it is 0.
        field.set("selectmodelid", selectModelId);
        field.set("businessdomainid", businessDomainId == 0L ? null : businessDomainId);
        field.set("basedataid", baseDataId == 0L ? null : baseDataId);
        field.set("ismustinput", mustInput);
        field.set("datatye", dataType);
        field.set("enum", enumId == 0L ? null : enumId);
        field.set("fieldsize", fieldSize);
        field.set("mddimtype", mdDimType);
        field.set("isenable", enable);
        field.set("aggoprttype", aggOprtType);
        field.set("ismetric", metric);
        field.set("isfromsource", fromSource);
        field.set("dseq", dseq);
        // Each kept view id becomes a new dimmembers row, in the same order the constructor read
        // them.
        DynamicObjectCollection views = field.getDynamicObjectCollection("dimmembers");
        for (Long viewId : viewIds) {
            views.addNew().set("view", viewId);
        }
        // Each base data value becomes one dimbasedatas row with the seven values the constructor
        // read.
        DynamicObjectCollection values = field.getDynamicObjectCollection("dimbasedatas");
        for (RelationFieldBaseDatasBean bd : baseDataMembers) {
            DynamicObject row = values.addNew();
            row.set("bdvalue", bd.getBdValue());
            row.set("bdobjectid", bd.getBdObjectId());
            row.set("bdobjectname", bd.getBdObjectName());
            row.set("bdfieldnumber", bd.getBdFieldNumber());
            row.set("bdfieldname", bd.getBdFieldName());
            row.set("bdiscustom", bd.isBdIsCustom());
            row.set("bdenableflag", bd.getBdEnableFlag());
        }
        return field;
    }
}
