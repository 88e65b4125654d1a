/*
 * Answers lookups about one model by querying the store on every call; the model id is the only
 * state held. Dimensions are built through toDimension, which queries each dimension's type row
 * and converts it with DimTypeCache.toBean, so the type-based lookups (member tree entity,
 * currency dimension) rebuild dimensions each time. Views come from epbs_struct_view through
 * toView. Business models and domains load their entry rows with BusinessDataServiceHelper to
 * reach referenced ids and sub-entries. Map-building methods such as getBizModelMap and
 * getDimViewMap call the single-item methods once per id, so their cost grows with the model's
 * size.
 */
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;

/**
 * What a page reads of one model: the model, its dimensions (with their types), views, business models
 * and domains. Everything is read from the store when asked for, so it never goes stale.
 */
public class EpbsModelCache {
    private static final String DIMENSION_FIELDS = "id,number,name,description,dtypeid";
    private static final String VIEW_FIELDS = "id,name,parent,isgroup,isdefault,isconsolidation,type,bizmodel,businessdomain";
    /**
     * The dotted entries reach the sub-entries dimmembers and dimbasedatas, so each loaded field
     * row carries them when it is handed to BizModelFieldBean.
     */
    private static final String BIZ_MODEL_FIELD_FIELDS = "id,model,bizmodel,number,name,description,type,createtype,dimension,selectmodelid,"
            + "businessdomainid,basedataid,ismustinput,datatye,enum,fieldsize,mddimtype,isenable,aggoprttype,ismetric,isfromsource,dseq,"
            + "dimmembers.view,dimbasedatas.bdvalue,dimbasedatas.bdobjectid,dimbasedatas.bdobjectname,dimbasedatas.bdfieldnumber,"
            + "dimbasedatas.bdfieldname,dimbasedatas.bdiscustom,dimbasedatas.bdenableflag";
    /**
     * Filters the model-wide queries (model record, business models, dimensions); lookups by an
     * item's own id do not use it.
     */
    private final long modelId;

    public EpbsModelCache(long modelId) {
        this.modelId = modelId;
    }

    /** The model's record; null when there is none. */
    public ModelBean getModel() {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,number,shownumber,srcappnum,appnums,datasource",
                new QFilter("id", "=", modelId).toArray());
        return model == null ? null : new ModelBean(modelId, model.getString("number"), model.getString("shownumber"),
                model.getString("srcappnum"), model.getString("appnums"), model.getLong("datasource"));
    }

    /** The entity the model's data of a suite entity is kept in: the suite's own entities serve every app's models. */
    public String getMetaDataEntity(String epbsEntityNumber) {
        return epbsEntityNumber;
    }

    /** Where the model's tables are. */
    public DBRoute getAppDBRoute() {
        // A new route to the "epm" route key on each call, whatever the model.
        return new DBRoute("epm");
    }

    /** The business models of the model by id. */
    public Map<Long, BizModelBean> getBizModelMap() {
        Map<Long, BizModelBean> map = new LinkedHashMap<>();
        // Only ids are queried here; getBizModelById then reads each business model in full, one
        // query for its row plus one load of its fields.
        for (DynamicObject row : QueryServiceHelper.query("epbs_bizmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            map.put(row.getLong("id"), getBizModelById(row.getLong("id")));
        }
        return map;
    }

    /** A business model with the dimensions of its fields and the fields themselves; null when there is none. */
    public BizModelBean getBizModelById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_bizmodel", "id,model,cubenumber,type,isUnion,isextmulti,uniquecheck",
                new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        // The second argument is true only when the type text equals the multi value of
        // BizModelTypeEnum.
        BizModelBean bean = new BizModelBean(row.getString("cubenumber"), BizModelTypeEnum.MUITL.getValue().equals(row.getString("type")));
        bean.setId(row.getLong("id"));
        bean.setModelId(row.getLong("model"));
        bean.setUnion(row.getBoolean("isUnion"));
        bean.setExtMultiModel(row.getBoolean("isextmulti"));
        // uniquecheck holds field ids separated by commas; each piece is trimmed and blank ones
        // are skipped, e.g. "12, 34,," gives 12 and 34. A non-numeric piece makes Long.parseLong
        // throw.
        String uniqueCheck = row.getString("uniquecheck");
        if (uniqueCheck != null) {
            for (String fieldId : uniqueCheck.split(",")) {
                if (!fieldId.trim().isEmpty()) {
                    bean.getUniqueCheckFieldIds().add(Long.parseLong(fieldId.trim()));
                }
            }
        }
        // load rather than query, so each row is a full data object whose dimension reference
        // reads as dimension_id and whose sub-entries come with it; rows arrive in dseq order.
        for (DynamicObject field : BusinessDataServiceHelper.load("epbs_relationmodelentity", BIZ_MODEL_FIELD_FIELDS,
                new QFilter("bizmodel", "=", id).toArray(), "dseq")) {
            // A field with no dimension reads as 0 and adds no dimension; every field still goes
            // into the field map under its own id.
            if (field.getLong("dimension_id") != 0L) {
                bean.getDimensions().add(field.getLong("dimension_id"));
            }
            bean.getBizModelFieldMap().put(field.getLong("id"), new BizModelFieldBean(field));
        }
        return bean;
    }

    /** A business domain with its dimensions and their views; null when there is none. */
    public BizModelDomainBean getBizModelDomainById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_businessdomain", "name,isconsolidation", new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        BizModelDomainBean bean = new BizModelDomainBean(row.getString("name"), row.getBoolean("isconsolidation"));
        // Each dimension reference of the domain, in dseq order, adds its dimension and the ids of
        // its chosen views.
        for (DynamicObject ref : BusinessDataServiceHelper.load("epbs_dimmodelref", "dimension,dimviews.view",
                new QFilter("businessdomain", "=", id).toArray(), "dseq")) {
            long dimensionId = ref.getLong("dimension_id");
            bean.getDimensions().add(dimensionId);
            // computeIfAbsent lets several references to the same dimension add their view ids to
            // one shared list.
            List<Long> views = bean.getDimViewIdMap().computeIfAbsent(dimensionId, k -> new ArrayList<>());
            for (DynamicObject view : ref.getDynamicObjectCollection("dimviews")) {
                views.add(view.getLong("view_id"));
            }
        }
        return bean;
    }

    private DimensionBean toDimension(DynamicObject row) {
        // One extra query per dimension for its type row; a missing type leaves the bean's type
        // null, and the type-based lookups below then skip that dimension or return null.
        DynamicObject type = QueryServiceHelper.queryOne("epbs_dimtype",
                "id,type,membertreemodel,membertreeform,membertreetable,basemembermodel,isshowview", new QFilter("id", "=", row.getLong("dtypeid")).toArray());
        return new DimensionBean(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("description"),
                type == null ? null : DimTypeCache.toBean(type));
    }

    public DimensionBean getDimensionById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_dimension", DIMENSION_FIELDS, new QFilter("id", "=", id).toArray());
        return row == null ? null : toDimension(row);
    }

    /** The model's dimensions by id, in their order. */
    public Map<Long, DimensionBean> getDimensionMap() {
        Map<Long, DimensionBean> map = new LinkedHashMap<>();
        // Ordered by dseq, then id, and kept in that order by LinkedHashMap;
        // getDimensionsByDimType, getCurrencyDimension and getDimViewMap all take their order from
        // this map.
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimension", DIMENSION_FIELDS, new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
            map.put(row.getLong("id"), toDimension(row));
        }
        return map;
    }

    public Collection<DimensionBean> getDimensionsByDimType(DimTypeEnum type) {
        List<DimensionBean> list = new ArrayList<>();
        for (DimensionBean d : getDimensionMap().values()) {
            if (d.getDimType() != null && d.getDimType().getDimTypeEnum() == type) {
                list.add(d);
            }
        }
        return list;
    }

    /** The model's currency dimension; null when it has none. */
    public DimensionBean getCurrencyDimension() {
        Collection<DimensionBean> currencies = getDimensionsByDimType(DimTypeEnum.Currency);
        // With several currency dimensions, the first in dseq order is taken.
        return currencies.isEmpty() ? null : currencies.iterator().next();
    }

    /** A member of the currency dimension; null when there is none. */
    public MemberBean getDefCurrencyBeanById(long memberId) {
        DimensionBean currency = getCurrencyDimension();
        // Looks only in the currency dimension, since EpbsMemberCache filters by dimension; a
        // member id of another dimension gives null.
        return currency == null ? null : EpbsMemberCacheHelper.get(modelId, currency.getId()).getMember(memberId);
    }

    /**
     * Reads the dimension and its type afresh on each call; EpbsMemberCache and EpbsPropCache
     * reach it through getMemberTreeModelByDimensionId to pick the entity their member rows live
     * in.
     */
    public DimTypeBean getDimTypeByDimensionId(Long dimensionId) {
        DimensionBean dimension = getDimensionById(dimensionId);
        return dimension == null ? null : dimension.getDimType();
    }

    public String getMemberTreeModelByDimensionId(Long dimensionId) {
        DimTypeBean type = getDimTypeByDimensionId(dimensionId);
        return type == null ? null : type.getMemberTreemodel();
    }

    private static ViewBean toView(DynamicObject row) {
        boolean group = row.getBoolean("isgroup");
        // A top-level group (parent 0) is given its own id as parent; e.g. group 7 with parent 0
        // gets parent 7, while a view under group 7 keeps 7. A type text that is neither scope
        // value maps to a null scope.
        long parent = row.getLong("parent");
        return new ViewBean(row.getLong("id"), row.getString("name"), parent == 0L && group ? row.getLong("id") : parent, group,
                row.getBoolean("isdefault"), row.getBoolean("isconsolidation"),
                ViewScopeEnum.COMMOM.getValue().equals(row.getString("type")) ? ViewScopeEnum.COMMOM
                        : ViewScopeEnum.PRIVATE.getValue().equals(row.getString("type")) ? ViewScopeEnum.PRIVATE : null,
                row.getLong("bizmodel"), row.getLong("businessdomain"));
    }

    /** A view or view group; null when there is none. */
    public ViewBean getViewById(Long viewId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_struct_view", VIEW_FIELDS, new QFilter("id", "=", viewId).toArray());
        return row == null ? null : toView(row);
    }

    /** The views and view groups of each dimension of the model, by dimension id, then by view id (as text). */
    public Map<Long, Map<String, ViewBean>> getDimViewMap() {
        Map<Long, Map<String, ViewBean>> map = new LinkedHashMap<>();
        for (Long dimensionId : getDimensionMap().keySet()) {
            Map<String, ViewBean> views = new LinkedHashMap<>();
            for (ViewBean view : getViewCollectionByDim(dimensionId)) {
                views.put(String.valueOf(view.getId()), view);
            }
            map.put(dimensionId, views);
        }
        return map;
    }

    /** The views and view groups of a dimension. */
    public Collection<ViewBean> getViewCollectionByDim(Long dimensionId) {
        List<ViewBean> views = new ArrayList<>();
        // Ordered by creation time, then id, so groups and views come in the order they were made;
        // getDefaultView relies on this for its fallback.
        for (DynamicObject row : QueryServiceHelper.query("epbs_struct_view", VIEW_FIELDS, new QFilter("dimension", "=", dimensionId).toArray(), "createtime,id")) {
            views.add(toView(row));
        }
        return views;
    }

    /** The dimension's default view, else its first view; null when it has none. */
    public ViewBean getDefaultView(long dimensionId) {
        // Groups are skipped; the first view flagged default wins at once, and only when none is
        // flagged does the earliest-created view come back.
        ViewBean first = null;
        for (ViewBean view : getViewCollectionByDim(dimensionId)) {
            if (!view.isGroup() && view.isDefault()) {
                return view;
            }
            if (!view.isGroup() && first == null) {
                first = view;
            }
        }
        return first;
    }

    public DimensionBean getDimensionByViewId(Long viewId) {
        // Two steps: the view row gives the dimension id, then getDimensionById reads the
        // dimension with its type; a view whose dimension record is gone yields null.
        DynamicObject row = QueryServiceHelper.queryOne("epbs_struct_view", "dimension", new QFilter("id", "=", viewId).toArray());
        return row == null ? null : getDimensionById(row.getLong("dimension"));
    }
}
