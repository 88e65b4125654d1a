package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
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
        return new DBRoute("epm");
    }

    /** The business models of the model by id. */
    public Map<Long, BizModelBean> getBizModelMap() {
        Map<Long, BizModelBean> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_bizmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            map.put(row.getLong("id"), getBizModelById(row.getLong("id")));
        }
        return map;
    }

    /** A business model with the dimensions of its fields; null when there is none. */
    public BizModelBean getBizModelById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_bizmodel", "cubenumber,ismultimodel", new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        BizModelBean bean = new BizModelBean(row.getString("cubenumber"), row.getBoolean("ismultimodel"));
        for (DynamicObject field : QueryServiceHelper.query("epbs_relationmodelentity", "dimension", new QFilter("bizmodel", "=", id).toArray())) {
            if (field.getLong("dimension") != 0L) {
                bean.getDimensions().add(field.getLong("dimension"));
            }
        }
        return bean;
    }

    /** A business domain with its dimensions; null when there is none. */
    public BizModelDomainBean getBizModelDomainById(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_businessdomain", "name", new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        BizModelDomainBean bean = new BizModelDomainBean(row.getString("name"));
        for (DynamicObject ref : QueryServiceHelper.query("epbs_dimmodelref", "dimension", new QFilter("businessdomain", "=", id).toArray())) {
            bean.getDimensions().add(ref.getLong("dimension"));
        }
        return bean;
    }

    private DimensionBean toDimension(DynamicObject row) {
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
        return currencies.isEmpty() ? null : currencies.iterator().next();
    }

    /** A member of the currency dimension; null when there is none. */
    public MemberBean getDefCurrencyBeanById(long memberId) {
        DimensionBean currency = getCurrencyDimension();
        return currency == null ? null : EpbsMemberCacheHelper.get(modelId, currency.getId()).getMember(memberId);
    }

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

    /** The views and view groups of a dimension. */
    public Collection<ViewBean> getViewCollectionByDim(Long dimensionId) {
        List<ViewBean> views = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_struct_view", VIEW_FIELDS, new QFilter("dimension", "=", dimensionId).toArray(), "createtime,id")) {
            views.add(toView(row));
        }
        return views;
    }

    /** The dimension's default view, else its first view; null when it has none. */
    public ViewBean getDefaultView(long dimensionId) {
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
        DynamicObject row = QueryServiceHelper.queryOne("epbs_struct_view", "dimension", new QFilter("id", "=", viewId).toArray());
        return row == null ? null : getDimensionById(row.getLong("dimension"));
    }
}
