package kd.epm.epbs.business.model.view.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportContext;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The members of one view of a dimension as an Excel sheet: the sheet's columns for the dimension's
 * type (number, name, parent number, short name, description, aggregation, storage type, status, the
 * columns of the type, and one "property.&lt;number&gt;" column per custom property the view's members
 * have), read by an import; an export adds the columns that are only shown (reference type and view,
 * modifier, modification time) after them, so an exported sheet can be imported again.
 */
public class MemberContext extends ExcelImportContext {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PARENT_NUMBER = "parent.number";
    public static final String SHORTNAME = "shortname";
    public static final String DESCRIPTION = "description";
    public static final String AGGOPRT = "aggoprt";
    public static final String STORAGETYPE = "storagetype";
    public static final String ENABLE = "enable";
    public static final String DATATYPE = "datatype";
    public static final String ENUM = "enum";
    public static final String DRCRDIRECT = "drcrdirect";
    public static final String ISINNERORG = "isinnerorg";
    public static final String DEFCURRENCY = "defcurrency";
    public static final String[] PERIOD_FIELDS = {"startyear", "startmonth", "startday", "endyear", "endmonth", "endday"};
    public static final String PROPERTY_PREFIX = "property.";

    private static final String PROJECT = "epm-epbs-business";

    private final EpbsModelCache modelCache;
    private final long dimensionId;
    private final long viewId;

    public MemberContext(EpbsModelCache modelCache, long dimensionId, long viewId) {
        this.modelCache = modelCache;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getViewId() {
        return viewId;
    }

    /** The dimension; throws when the model has no such dimension. */
    public DimensionBean getDimension() {
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        if (dimension == null || dimension.getDimType() == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在，请刷新后重试。", "MemberContext_0", PROJECT));
        }
        return dimension;
    }

    public DimTypeBean getDimType() {
        return getDimension().getDimType();
    }

    /** The model of the dimension (from the dimension's record); 0 when there is no such dimension. */
    public long getModelId() {
        DynamicObject row = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"), "model",
                new QFilter("id", "=", dimensionId).toArray());
        return row == null ? 0L : row.getLong("model");
    }

    /** The view; throws when there is no such view. */
    public ViewBean getView() {
        ViewBean view = modelCache.getViewById(viewId);
        if (view == null || view.isGroup()) {
            throw new KDBizException(ResManager.loadKDString("请选择视图。", "MemberContext_1", PROJECT));
        }
        return view;
    }

    /** The code of each data type, as a sheet shows it after the type's name: "货币(1)". */
    public Map<MemberDataTypeEnum, String> getMemberDataTypeEnumMap() {
        Map<MemberDataTypeEnum, String> map = new LinkedHashMap<>();
        for (MemberDataTypeEnum e : MemberDataTypeEnum.values()) {
            map.put(e, e.getCode());
        }
        return map;
    }

    /**
     * The custom properties the view's members have, in the order they were made: the dimension's
     * common properties, and its private ones whose view groups include the view's group. None for a
     * dimension type without custom properties.
     */
    public List<MemberProp> getProps() {
        List<MemberProp> props = new ArrayList<>();
        if (!getDimType().getDimTypeEnum().isHasCustomProperty()) {
            return props;
        }
        ViewBean view = modelCache.getViewById(viewId);
        long groupId = view == null ? 0L : view.getGroupId();
        Map<Long, MemberProp> byId = new LinkedHashMap<>();
        Map<Long, Set<Long>> groups = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_propertydefined"),
                "id,number,name,datatype,enum,scope,viewgpids.fbasedataid", new QFilter("dimension", "=", dimensionId).toArray(), "createtime,id")) {
            long id = row.getLong("id");
            byId.computeIfAbsent(id, k -> new MemberProp(id, row.getString("number"), row.getString("name"), row.getString("datatype"),
                    row.getLong("enum"), !PropScopeEnum.PRIVATE.getValue().equals(row.getString("scope"))));
            groups.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(row.getLong("viewgpids.fbasedataid"));
        }
        for (MemberProp prop : byId.values()) {
            if (prop.isCommon() || groups.get(prop.getId()).contains(groupId)) {
                props.add(prop);
            }
        }
        return props;
    }

    @Override
    public ImportEntity getTemplateData(boolean forImport) {
        DimensionBean dimension = getDimension();
        DimTypeEnum type = dimension.getDimType().getDimTypeEnum();
        ImportEntity entity = new ImportEntity(String.format(ResManager.loadKDString("%s维度成员", "MemberContext_2", PROJECT),
                dimension.getNameString()));
        entity.addHeader(NUMBER, ResManager.loadKDString("编码*", "MemberContext_3", PROJECT));
        entity.addHeader(NAME, ResManager.loadKDString("名称*", "MemberContext_4", PROJECT));
        entity.addHeader(PARENT_NUMBER, ResManager.loadKDString("上级编码", "MemberContext_5", PROJECT));
        entity.addHeader(SHORTNAME, ResManager.loadKDString("简称", "MemberContext_6", PROJECT));
        entity.addHeader(DESCRIPTION, ResManager.loadKDString("描述", "MemberContext_7", PROJECT));
        entity.addHeader(AGGOPRT, ResManager.loadKDString("聚合运算", "MemberContext_8", PROJECT));
        entity.addHeader(STORAGETYPE, ResManager.loadKDString("存储类型", "MemberContext_9", PROJECT));
        entity.addHeader(ENABLE, ResManager.loadKDString("状态", "MemberContext_10", PROJECT));
        if (type.hasDataType()) {
            entity.addHeader(DATATYPE, ResManager.loadKDString("数据类型", "MemberContext_11", PROJECT));
            entity.addHeader(ENUM, ResManager.loadKDString("枚举项编码", "MemberContext_12", PROJECT));
        }
        if (DimTypeEnum.Account == type) {
            entity.addHeader(DRCRDIRECT, ResManager.loadKDString("借贷方向", "MemberContext_13", PROJECT));
        } else if (DimTypeEnum.Entity == type) {
            entity.addHeader(ISINNERORG, ResManager.loadKDString("是否内部组织", "MemberContext_14", PROJECT));
            entity.addHeader(DEFCURRENCY, ResManager.loadKDString("本位币编码", "MemberContext_15", PROJECT));
        } else if (DimTypeEnum.Period == type) {
            entity.addHeader("startyear", ResManager.loadKDString("开始年", "MemberContext_16", PROJECT));
            entity.addHeader("startmonth", ResManager.loadKDString("开始月", "MemberContext_17", PROJECT));
            entity.addHeader("startday", ResManager.loadKDString("开始日", "MemberContext_18", PROJECT));
            entity.addHeader("endyear", ResManager.loadKDString("结束年", "MemberContext_19", PROJECT));
            entity.addHeader("endmonth", ResManager.loadKDString("结束月", "MemberContext_20", PROJECT));
            entity.addHeader("endday", ResManager.loadKDString("结束日", "MemberContext_21", PROJECT));
        }
        for (MemberProp prop : getProps()) {
            entity.addHeader(PROPERTY_PREFIX + prop.getNumber(), prop.getName());
        }
        if (!forImport) {
            entity.addHeader("reftype", ResManager.loadKDString("引用类型", "MemberContext_22", PROJECT));
            entity.addHeader("refview", ResManager.loadKDString("引用视图", "MemberContext_23", PROJECT));
            entity.addHeader("modifier.name", ResManager.loadKDString("修改人", "MemberContext_24", PROJECT));
            entity.addHeader("modifytime", ResManager.loadKDString("修改时间", "MemberContext_25", PROJECT));
        }
        return entity;
    }

    /** A custom property of the dimension's members, as a sheet column reads it. */
    public static class MemberProp implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long id;
        private final String number;
        private final String name;
        private final String type;
        private final long enumId;
        private final boolean common;

        public MemberProp(long id, String number, String name, String type, long enumId, boolean common) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.type = type;
            this.enumId = enumId;
            this.common = common;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        /** The PropTypeEnum value. */
        public String getType() {
            return type;
        }

        /** The enum item the values of an enum property come from; 0 for other types. */
        public long getEnumId() {
            return enumId;
        }

        public boolean isCommon() {
            return common;
        }
    }
}
