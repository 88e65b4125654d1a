/*
 * Drives a picker dialog for models, business domains and business models. It shows a tree on the
 * left, a grid of candidate rows, and a cached list of selected items on the right. Options arrive
 * as a JSON custom parameter that is parsed once and then steers every query, including which
 * app's entities are read. initEntryData turns the clicked tree node into a flat list of rows in
 * hierarchy order, and afterCreateNewData seeds the selected list from preselected ids.
 * getReturnData tags each choice with its entity and links it to its domain and model parents
 * before handing it back.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.ModelBizModelTreeBuilder;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.treelist.AbstractRightEntryF7Plugin;

public class ModelBizModelRightEntryF7Plugin extends AbstractRightEntryF7Plugin<BizModelF7SelectVO> {
    /**
     * Filled lazily by getF7Parameter; read it through that getter, never directly, so it is not
     * null when used.
     */
    private BizModelF7Parameter f7Parameter;

    @Override
    protected String getOrderBy() {
        return "createtime";
    }


    @Override
    protected String getEntryName() {
        return getMetaDataEntity(getView(),"epbs_businessdomain");
    }

    @Override
    protected String getGroupField() {
        return "model";
    }

    /**
     * Parses the "f7Parameter" custom parameter into the options object on the first call and
     * returns the same instance afterwards, so later changes to the custom parameter are not seen.
     */
    public BizModelF7Parameter getF7Parameter() {
        if(f7Parameter == null) {
            f7Parameter = JSON.toJavaObject(getView().getFormShowParameter().getCustomParam("f7Parameter"), BizModelF7Parameter.class);
        }
        return f7Parameter;
    }

    /**
     * Swaps only the first "epbs" in the entity name for the number of the configured app type.
     * Model queries use "epbs_model" directly and do not pass through here.
     */
    private String getMetaEntity(String entityName) {
        String appNum = getF7Parameter().getAppTypeEnum().getAppNum();
        return entityName.replaceFirst("epbs", appNum);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        BizModelF7Parameter f7Parameter = getF7Parameter();

        // In single-select mode the grid's multi-select property is turned off through its custom
        // metadata, and the right-hand selected panel is hidden.
        if(!f7Parameter.isMultiSelect()) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
            Map<String, Object> customProperties = entryGrid.getCustomProperties();
            customProperties.put("ismul", false);
            getView().updateControlMetadata("entryentity", customProperties);
            getView().setVisible(false, "rightselectap");
        }

        LinkedHashMap<String,BizModelF7SelectVO> selectedMap = this.getSelectedIdsFromCache();
        List<Long> selectedIds = f7Parameter.getSelectedIds();
        // 填充已选
        if(CollectionUtils.isNotEmpty(selectedIds)) {
            LinkedHashMap<String,BizModelF7SelectVO> _selectedMap = this.getSelectedIdsFromCache();
            // The same id list is queried against all three entities, since a preselected id may
            // be a model, a domain or a business model. Each query still applies the caller's
            // filter for that level, so an id excluded by that filter is dropped.
            DynamicObjectCollection models = QueryServiceHelper.query("epbs_model",getModelField(), andCusQFilter(new QFilter("id","in",selectedIds), f7Parameter.getModelQFilter()).toArray());
            DynamicObjectCollection domains = QueryServiceHelper.query(getMetaEntity("epbs_businessdomain"),getDomainField(), andCusQFilter(new QFilter("id","in",selectedIds), f7Parameter.getDomainQFilter()).toArray());
            DynamicObjectCollection bizModels = QueryServiceHelper.query(getMetaEntity("epbs_bizmodel"),getBizModelField(), andCusQFilter(new QFilter("id","in",selectedIds), f7Parameter.getBizModelQFilter()).toArray());

            for (DynamicObject model : models) {
                _selectedMap.put(model.getString("id"),newF7SelectVO(tranModel(model)));
            }

            for (DynamicObject domain : domains) {
                _selectedMap.put(domain.getString("id"),newF7SelectVO(tranDomainModel(domain)));
            }

            for (DynamicObject bizModel : bizModels) {
                _selectedMap.put(bizModel.getString("id"),newF7SelectVO(tranBizModel(bizModel)));
            }

            // Copies hits in the order of the caller's id list, so the selected panel keeps that
            // order whichever entity each id came from; ids found by none of the queries are
            // skipped.
            for (Long selectedId : selectedIds) {
                String _selectedId = String.valueOf(selectedId);
                BizModelF7SelectVO bizModelF7SelectVO = _selectedMap.get(_selectedId);
                if(bizModelF7SelectVO != null) {
                    selectedMap.put(_selectedId, bizModelF7SelectVO);
                }
            }
        }
        // Runs even with no preselection, so the cache and the right panel are written once when
        // the dialog opens.
        this.cacheSelect(selectedMap);
        this.updateSelected();
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    protected BizModelF7SelectVO newF7SelectVO(DynamicObject dy) {
        return new BizModelF7SelectVO(dy.getLong("id"),dy.getString("number"),dy.getString("name"),dy.getLong("modelid"),dy.getLong("domainid"),dy.getLong("bizmodelid"));
    }

    /**
     * Builds a selection from a row map as produced by the tran* methods. A missing modelid,
     * domainid or bizmodelid becomes 0L, which getReturnData treats as no parent at that level. So
     * a model row yields only a modelid, and a domain row a modelid and a domainid.
     */
    protected BizModelF7SelectVO newF7SelectVO(Map<String,Object> data) {
        Long modelId = (Long) data.get("modelid");

        Long domainId = (Long) data.get("domainid");

        Long bizmodelId = (Long) data.get("bizmodelid");

        return new BizModelF7SelectVO((Long) data.get("id"), (String) data.get("number"),(String)data.get("name"),
                modelId == null ? 0L : modelId,
                domainId == null ? 0L : domainId,
                bizmodelId == null ? 0L : bizmodelId);
    }

    @Override
    public List<BizModelF7SelectVO> getReturnData(Collection<BizModelF7SelectVO> selects) {

        // An id of 0 means the level is absent and is skipped, so only real parents are loaded
        // from the cache.
        Set<Long> modelIds = new HashSet<>(16);
        Set<Long> domainIds = new HashSet<>(16);
        for (BizModelF7SelectVO select : selects) {
            if(select.getModelId() != 0L) {
                modelIds.add(select.getModelId());
            }

            if(select.getDomainId() != 0L) {
                domainIds.add(select.getDomainId());
            }
        }

        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache("epbs_model",
                "id,shownumber,name", new QFilter("id", "in", modelIds).toArray());

        Map<Object, DynamicObject> domainMap = BusinessDataServiceHelper.loadFromCache(getMetaEntity("epbs_businessdomain"),
                "id,number,name",new QFilter("id","in",domainIds).toArray());

        // Shared by models and domains and keyed by bare id, so every child of one model or domain
        // gets the same parent instance.
        Map<Long,BizModelF7SelectVO> parentVOMap = new HashMap<>(16);
        for (BizModelF7SelectVO select : selects) {////1:模型,2:领域模型 3:业务模型
            // Type 1 needs no parent. Type 2 gets its model as parent. Type 3 gets its domain,
            // which in turn gets its model, giving a chain of up to two parents. A selection whose
            // parent record is not found keeps no parent, and any other type is returned with no
            // entity id set.
            if("1".equals(select.getDataType())) {
                select.setEntryId("epbs_model");
            } else if ("2".equals(select.getDataType())) {
                select.setEntryId(getMetaEntity("epbs_businessdomain"));
                DynamicObject modelDy = modelMap.get(select.getModelId());
                setModelVo(modelDy, select,parentVOMap);
            }else if ("3".equals(select.getDataType())) {
                select.setEntryId(getMetaEntity("epbs_bizmodel"));
                DynamicObject domainDy = domainMap.get(select.getDomainId());
                setDomainVo(domainDy, select, parentVOMap, modelMap);
            }
        }

        // Returns the same selection objects, now updated, in a new list.
        return new ArrayList<>(selects);
    }

    /**
     * Does nothing when the model record is missing. The parent selection uses the model id as
     * both its own id and its modelid, and takes shownumber as its number to match tranModel.
     */
    private void setModelVo(DynamicObject modelDy, BizModelF7SelectVO select, Map<Long, BizModelF7SelectVO> parentVOMap) {
        if (modelDy != null) {
           BizModelF7SelectVO parent = parentVOMap.computeIfAbsent(select.getModelId(), k -> {
               BizModelF7SelectVO  _selectVO = new BizModelF7SelectVO(select.getModelId(), modelDy.getString("shownumber"), modelDy.getString("name"),
                       select.getModelId(), 0L,0L);
               _selectVO.setEntryId("epbs_model");
               return _selectVO;
           });
           select.setParent(parent);
        }
    }

    /**
     * Creates or reuses the domain parent, then links that parent to its model through setModelVo,
     * so the chain reads business model, then domain, then model. The model link is set again on
     * each call, which changes nothing because computeIfAbsent returns the same model instance.
     */
    private void setDomainVo(DynamicObject domainDy, BizModelF7SelectVO select, Map<Long, BizModelF7SelectVO> parentVOMap, Map<Object, DynamicObject> modelMap) {
        if (domainDy != null) {
            BizModelF7SelectVO parent = parentVOMap.computeIfAbsent(select.getDomainId(), k -> {
                BizModelF7SelectVO  _selectVO = new BizModelF7SelectVO(select.getDomainId(), domainDy.getString("number"), domainDy.getString("name"),
                        select.getModelId(), select.getDomainId(), 0L);
                _selectVO.setEntryId(getMetaEntity("epbs_businessdomain"));
                return _selectVO;
            });

            DynamicObject modelDy = modelMap.get(select.getModelId());
            setModelVo(modelDy, parent, parentVOMap);
            select.setParent(parent);
        }
    }

    @Override
    protected void initEntryData(String nodeId) {

        // Tree nodes come from the builder's cache. With no cached root or an unknown node id, the
        // grid is left untouched.
        TreeView tv = (TreeView)getView().getControl("treeviewap");
        TreeNode root = ModelBizModelTreeBuilder.getRootWithCache(tv);

        BizModelF7Parameter f7Parameter = getF7Parameter();

        if(root == null) {
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId);
        if(treeNode == null) {
            return;
        }

        //1:模型,2:领域模型 3 业务模型
        String type = treeNode.getType();

        DynamicObjectCollection models = new DynamicObjectCollection();
        DynamicObjectCollection domains = new DynamicObjectCollection();

        // At the root, models are limited to those the current user may access for the configured
        // app type; a model node ("1") loads just that model.
        if("#".equals(nodeId)) {//初始时,查询当前用户被授权的模型
            Set<Long> modelIds = ModelPermHelper.getLimitedModelListByUser(f7Parameter.getAppTypeEnum());
            models = QueryServiceHelper.query("epbs_model",getModelField(),andCusQFilter(new QFilter("id", "in", modelIds), f7Parameter.getModelQFilter()).toArray(),"createtime desc");
        } else if ("1".equals(type)) {
            models = QueryServiceHelper.query("epbs_model",getModelField(),andCusQFilter(new QFilter("id", "=", Long.parseLong(nodeId)), f7Parameter.getModelQFilter()).toArray(),"createtime desc");
        }

        // Domains follow from the node: all domains of the loaded models for the root or a model
        // node, only the clicked domain for a domain node, and none for a business model node.
        if(!("#".equals(nodeId) || "1".equals(type))) {
            if("2".equals(type)) {
                domains = QueryServiceHelper.query(getMetaEntity("epbs_businessdomain"),getDomainField(),andCusQFilter(new QFilter("id", "=", Long.parseLong(nodeId)), f7Parameter.getDomainQFilter()).toArray(),"createtime");
            }
        } else {
            Set<Long> modelIds = models.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            domains = QueryServiceHelper.query(getMetaEntity("epbs_businessdomain"),getDomainField(),andCusQFilter(new QFilter("model", "in", modelIds), f7Parameter.getDomainQFilter()).toArray(),"createtime");
        }

        DynamicObjectCollection bizModels;
        if("3".equals(type)) {
            //只查单个业务模型
            bizModels = QueryServiceHelper.query(getMetaEntity("epbs_bizmodel"),getBizModelField(),andCusQFilter(new QFilter("id", "=",Long.parseLong(nodeId)), f7Parameter.getBizModelQFilter()).toArray(),"createtime desc");
        }else {
            // Otherwise business models are those under the loaded domains, so a domain node
            // yields its own business models.
            Set<Long> domainIds = domains.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            bizModels = QueryServiceHelper.query(getMetaEntity("epbs_bizmodel"),getBizModelField(),andCusQFilter(new QFilter("businessdomainid", "in", domainIds), f7Parameter.getBizModelQFilter()).toArray(),"createtime desc");
        }

        // groupingBy builds HashMaps, so groups come out in hash order, while rows within a group
        // keep their query's createtime order.
        Map<Long, List<DynamicObject>> domainMap = domains.stream().collect(Collectors.groupingBy(o -> o.getLong("model")));
        Map<Long, List<DynamicObject>> bizModelMap = bizModels.stream().collect(Collectors.groupingBy(o -> o.getLong("businessdomainid")));

        // modelSet and domainSet record which model and domain ids have already been written, so
        // each block below only emits what the earlier blocks skipped.
        Set<Long> modelSet = new HashSet<>(16);
        Set<Long> domainSet = new HashSet<>(16);

        List<Map<String,Object>> dataList = new ArrayList<>(bizModels.size());
        // Example: with all three levels selectable, each model row is followed by its domains,
        // each domain followed by its business models. With only domains selectable, model rows
        // are skipped, the next block emits domains grouped by model, and the last block adds
        // nothing more.
        if(f7Parameter.isCanSelectModel()) {
            for (DynamicObject model : models) {
                Long modelId = model.getLong("id");
                if(modelSet.add(modelId)) {
                    dataList.add(tranModel(model));
                    List<DynamicObject> domainList = domainMap.get(modelId);
                    if(f7Parameter.isCanSelectDomain()) {
                        fillDomains(dataList, domainList, domainSet, bizModelMap);
                    }
                }
            }
        }

        // Domain groups whose model was already written are skipped. The model id is marked here
        // too, which keeps a group from being written twice.
        if(f7Parameter.isCanSelectDomain()) {
            for (Map.Entry<Long, List<DynamicObject>> entry : domainMap.entrySet()) {
                if(modelSet.add(entry.getKey())) {
                    fillDomains(dataList, entry.getValue(), domainSet, bizModelMap);
                }
            }
        }

        //如果勾选了,只能选业务模型时,或者业务模型所属的域和模型都没勾选都执行
        for (Map.Entry<Long, List<DynamicObject>> entry : bizModelMap.entrySet()) {
            // Business models under a domain already written are skipped and the rest are listed
            // flat. This yields every business model when neither models nor domains are
            // selectable, and all of them after the model rows when only models are selectable.
            if(domainSet.add(entry.getKey())) {
                for (DynamicObject bizModel : entry.getValue()) {
                    dataList.add(tranBizModel(bizModel));
                }
            }
        }

        if(!dataList.isEmpty()) {
            IDataModel dataModel = getModel();
            // Rows are created in one batch and then filled by index, so dataList order is the
            // grid order; each map key must name a field of entryentity.
            this.getModel().batchCreateNewEntryRow("entryentity", dataList.size());
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
            for (int i = 0;i<dataList.size();i++) {
                Map<String,Object> queryData = dataList.get(i);
                DynamicObject newRow = entryEntity.get(i);
                for (Map.Entry<String, Object> entry : queryData.entrySet()) {
                    newRow.set(entry.getKey(), entry.getValue());
                }
            }
        }
    }


    @Override
    protected boolean isMultiSelect() {
        return this.getF7Parameter().isMultiSelect();
    }

    @Override
    protected boolean isMustSelect() {
        return this.getF7Parameter().isMustSelect();
    }


    /**
     * Adds the caller's serialized filter to the given filter in place and returns it; a null
     * string leaves the filter unchanged.
     */
    private QFilter andCusQFilter(QFilter qFilter, String cusQFilter) {
        if(cusQFilter != null) {
            qFilter.and(QFilter.fromSerializedString(cusQFilter));
        }
        return qFilter;
    }

    /**
     * A null list, as for a model with no domains, adds nothing. Each new domain is followed
     * directly by its business models, and a domain id seen before is skipped along with its
     * children.
     */
    private void fillDomains(List<Map<String,Object>> dataList, List<DynamicObject> domainList, Set<Long> domainSet, Map<Long, List<DynamicObject>> bizModelMap) {
        if (domainList != null) {
            for (DynamicObject domain : domainList) {
                long domainId = domain.getLong("id");
                if(domainSet.add(domainId)) {
                    dataList.add(tranDomainModel(domain));
                    List<DynamicObject> bizModelList = bizModelMap.get(domainId);
                    if(bizModelList != null) {
                        for (DynamicObject bizModel : bizModelList) {
                            dataList.add(tranBizModel(bizModel));
                        }
                    }
                }
            }
        }
    }


    /**
     * Puts into the row the description of the app type whose number is in srcappnum, rather than
     * the raw number.
     */
    private void setAppNumber(Map<String,Object> data,DynamicObject queryData) {
        AppTypeEnum srcappnum = AppTypeEnum.getEnumByAppnum(queryData.getString("srcappnum"));
        data.put("srcappnum", srcappnum.getDesc());
    }

    private Map<String,Object> tranBaseInfo(DynamicObject queryData) {
        Map<String,Object> data = new HashMap<>(16);
        data.put("id", queryData.get("id"));
        data.put("number", queryData.get("number"));
        data.put("name", queryData.get("name"));
        return data;
    }

    /**
     * Model rows show shownumber in place of number and repeat the name in the model column. Only
     * modelid is set, so newF7SelectVO(Map) gives them 0 for the domain and business model ids.
     */
    protected Map<String,Object> tranModel(DynamicObject queryData) {
        Map<String,Object> data = tranBaseInfo(queryData);
        setAppNumber(data,queryData);
        data.put("number", queryData.getString("shownumber"));
        data.put("model", data.get("name"));
        data.put("modelid", queryData.get("id"));
        return data;
    }

    /**
     * Domain rows use "0" as their bizmodeltype and carry their model id in modelid and their own
     * id in domainid.
     */
    protected Map<String,Object> tranDomainModel(DynamicObject queryData) {
        Map<String,Object> data = tranBaseInfo(queryData);
        setAppNumber(data,queryData);
        data.put("model", queryData.getString("model.name"));
        data.put("businessdomain", queryData.getString("name"));
        data.put("modelid", queryData.get("model"));
        data.put("domainid", queryData.get("id"));
        data.put("bizmodeltype", "0");
        return data;
    }


    /**
     * Business model rows carry all three ids, so getReturnData can link their selections to a
     * domain and a model.
     */
    protected Map<String,Object> tranBizModel(DynamicObject queryData) {
        Map<String,Object> data = tranBaseInfo(queryData);
        setAppNumber(data,queryData);
        data.put("model", queryData.getString("model.name"));
        data.put("businessdomain", queryData.getString("businessdomainid.name"));
        data.put("bizmodeltype", queryData.getString("type"));
        data.put("modelid", queryData.get("model"));
        data.put("domainid", queryData.get("businessdomainid"));
        data.put("bizmodelid", queryData.get("id"));
        return data;
    }

    /**
     * Adds srcappnum and shownumber to the base fields, as tranModel and setAppNumber read them.
     */
    private String getModelField() {
        return super.getFields()+",srcappnum,shownumber";
    }

    /**
     * Aliases the model's srcappnum to srcappnum so setAppNumber reads one field name for every
     * row type.
     */
    private String getDomainField() {
        return super.getFields()+",model,model.name,model.srcappnum as srcappnum";
    }

    /**
     * Also fetches the type, the domain and the model names that tranBizModel copies into the row.
     */
    private String getBizModelField() {
        return super.getFields()+",type,model,model.name,model.srcappnum as srcappnum,businessdomainid,businessdomainid.name";
    }
}
