/*
 * Drives a member-import form that copies either base-data records or members of a source view
 * into a target view tree of one dimension. Picking a base-data catalog through the F7 opened in
 * click is handled in closedCallBack: it stores the entity and field names in the model and page
 * cache, then shows either a tree built from the parent field (under 200000 matching rows) or a
 * paged bill list on the left, both filtered by getBaseDataQFlter. addNewTarNodes turns the left
 * selection into blue "imported" nodes under a chosen target node after number checks. saveData
 * then walks the right tree, converts the new nodes with transformNodes, gives them fresh ids and
 * saves them in one transaction before logging and closing.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.NewBaseDataF7Utils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ImportTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.bd.manage.EntryGridUtils;
import kd.epm.epbs.formplugin.model.DimMemTreeContext;
import kd.epm.epbs.formplugin.model.MemberShareTreeBuilder;

/**
 * Holds no fields of its own: all state lives in the form model (importtype, istree, baseobject*
 * and src*field values) and in the page cache keys "entityId" and "srcRefParentField", so every
 * handler reads it back from there.
 */
public  abstract class MemberImportPlugin extends DimSysImportBasePlugin implements SearchEnterListener {

    /**
     * Supplies the F7 parameter used by click; click then forces it to catalog type, single select
     * and required selection, so whatever a subclass sets for those three is overwritten.
     */
    protected abstract BaseDataF7Parameter getBaseDataF7Paramter();

    /**
     * Pressing enter in the search box goes to search, which reloads the list. Clicks on the
     * baseobject field go to click, so that field opens the catalog F7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchlist");
        if (search != null) {
            search.addEnterListener(this);
        }
        this.addClickListeners(new String[]{"baseobject"});
    }

    @Override
    public void initialize() {
        super.initialize();

        // The list starts on a generic base-data entity. Once closedCallBack has stored the chosen
        // entity under "entityId", later initializations bind to that entity instead, so the list
        // keeps showing the picked catalog.
        String billFormId= "epbs_basedata";
        BillList billList = this.getControl("billlistap");
        if(this.getPageCache().get("entityId")==null) {
            billList.setEntityId(billFormId);
        }else {
            billList.setEntityId(this.getPageCache().get("entityId"));
        }
        // Each list query also passes through setFilter, which limits rows to the chosen catalog
        // and the search text.
        billList.setPageRow(100);
        billList.addSetFilterListener(this::setFilter);
        billList.addListRowClickListener(this);
    }

    /**
     * The dimension comes from the dimensionId custom parameter and must resolve in the model
     * cache, because its name is put into the form title.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dimensionId=(Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        DimensionBean dimension = this.getModelCache().getDimensionById(dimensionId);
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("成员引入 - %s", "MemberImportPlugin_13", "epm-epbs-formplugin"),dimension.getNameString())));
        // For an internal-company dimension the includechild and level fields are disabled, so the
        // user cannot change how many child levels a tree import pulls in.
        if (DimTypeEnum.InternalCompany==dimension.getDimType().getDimTypeEnum()){
            this.getView().setEnable(false,"includechild","level");
        }
    }

    /**
     * Columns are added only after a catalog has set baseobjectentity. The number and name columns
     * use the field names stored by setBaseDataInfo, and the state and primary-key columns are
     * added hidden.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String entityName=(String)this.getModel().getValue("baseobjectentity");
        if (StringUtils.isNotEmpty(entityName)) {
            args.addListColumn(BillListUtil.createListColumn(getModel().getValue("srcnumberfield").toString(), ResManager.loadKDString("编码", "BaseDataF7Plugin_2", "epm-epbs-formplugin")));
            args.addListColumn(BillListUtil.createListColumn(getModel().getValue("srcnamefield").toString(), ResManager.loadKDString("名称", "BaseDataF7Plugin_1", "epm-epbs-formplugin")));
            DynamicTextListColumn dynamicTextListColumn= BillListUtil.createDynamicTextListColumn("state", ResManager.loadKDString("状态", "BaseDataF7Plugin_4", "epm-epbs-formplugin"));
            dynamicTextListColumn.setVisible(0);
            args.addListColumn(dynamicTextListColumn);

            // The primary-key property name is read from the entity metadata rather than assumed,
            // so entities whose key is not called id still get a key column.
            String pkKey=MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey().getName();
            IListColumn column=BillListUtil.createListColumn(pkKey, ResManager.loadKDString("主键", "BaseDataF7Plugin_3", "epm-epbs-formplugin"));
            column.setVisible(0);
            args.addListColumn(column);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

    }


    /**
     * Runs on every list load and adds the catalog and search conditions on top of whatever the
     * base class sets.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getCustomQFilters().add(getBaseDataQFlter().toFilter());
    }

    /**
     * Combines the catalog condition from BaseDataServiceHelper (object id, base-data type and
     * entity) with the optional search condition. The list filter, the base-data tree and the row
     * count in closedCallBack all use it, so all three see the same rows.
     */
    protected QFBuilder getBaseDataQFlter(){
        Long objectId=(Long)this.getModel().getValue("baseobjectid");
        String entityName=(String)this.getModel().getValue("baseobjectentity");
        String baseDataType=(String)this.getModel().getValue("basedatatype");
        QFBuilder qfBuilder= BaseDataServiceHelper.getBaseDataQFlter(objectId,baseDataType,entityName);
        QFilter searchFilter=getSearchFilter();
        if(searchFilter!=null)
            qfBuilder.add(searchFilter);
        return qfBuilder;
    }

    public ModelEntryGrid getEntryGridModel(){
        return EntryGridUtils.getEntryGridModel(this);
    }

    /**
     * Returns null when there is no search box, the text is empty, or no number field is set yet.
     * Otherwise it matches the text anywhere in the number and, when a name field exists, also
     * anywhere in the name. Example: text "01" gives number like '%01%' or name like '%01%'.
     */
    protected QFilter getSearchFilter() {
        Search search =this.getControl("searchlist");
        if (search != null) {
            String text = search.getSearchKey();
            if (StringUtils.isNotEmpty(text)) {
                String srcNumberField=(String) this.getModel().getValue("srcnumberfield");
                if (StringUtils.isNotEmpty(srcNumberField)) {
                    QFilter qFilter = new QFilter(srcNumberField, "like", "%" + text + "%");
                    String srcNameField=(String) this.getModel().getValue("srcnamefield");
                    if(srcNameField!=null){
                        qFilter.or(srcNameField, "like", "%" + text + "%");
                    }
                    return qFilter;
                }
            }
        }
        return null;
    }


    /**
     * The selection is cleared before reloading, so rows picked under an older filter are not
     * carried into the next import.
     */
    public void refreshBillList() {
        BillList billList =this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * Collects the numbers of a node and all its descendants, trimmed and upper-cased, in visiting
     * order. A null node gives an empty immutable set. Example: " ab01 " is stored as "AB01",
     * which lets addNewTarNodes compare numbers without regard to case.
     */
    protected Set<String> getNodeNumber(TreeNode node) {
        if (node == null) {
            return Collections.emptySet();
        }
        Set<String> numbers =new LinkedHashSet<>(16);
        getNodeNumber(node, numbers);
        return numbers;
    }

    /**
     * Depth-first, parent before children. Nodes whose number is null or empty are skipped but
     * their children are still visited.
     */
    private void getNodeNumber(TreeNode node, Set<String> numbers) {
        if (node != null) {
            String number =(String) this.getNodeProperty("number",node);
            if(StringUtils.isNotEmpty(number)){
                numbers.add(number.trim().toUpperCase());
            }
            if (node.getChildren() != null) {
                int childCount = node.getChildren().size();
                for (int i = 0; i < childCount; i++) {
                    getNodeNumber(node.getChildren().get(i), numbers);
                }
            }
        }
    }

    /**
     * 回车查询，方便把事件赋值给查询文本框输入
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Search source = (Search)searchEnterEvent.getSource();
        // Only the "searchlist" box triggers a reload. The new text takes effect because
        // getSearchFilter reads it again when the list rebuilds its filter.
        if("searchlist".equals(source.getKey())){
            refreshBillList();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The "parent" custom parameter is compared with each view's parent, so the source F7 only
        // offers non-group views of this dimension under a different parent. The target F7 only
        // offers non-group views under that same parent. Both lists are ordered by createtime.
        String key = (String)((Control)beforeF7SelectEvent.getSource()).getKey();
        Long parent=(Long)this.getView().getFormShowParameter().getCustomParam("parent");
        if ("srcview".equals(key)) {
            Long dimensionId =(Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
            beforeF7SelectEvent.addCustomQFilter(new QFilter("dimension", "=", dimensionId).and("isgroup","=",false).and("parent","<>",parent));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setOrderBy("createtime");
        } else if ("tarview".equals(key)) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("parent", "=", parent).and("isgroup","=",false));
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setOrderBy("createtime");
        }

    }

    /**
     * Only the first change in the change set is read, both for the new value and for the old one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch(propertyName){
            case "importtype":
                // Switching the import type swaps the base-data picker and the source-view field,
                // and resets the target tree before the left side is rebuilt.
                boolean isBaseData =ImportTypeEnum.BASEDATA.getValue().equals(newValue);
                this.getView().setVisible(isBaseData,"baseobject");
                this.getView().setVisible(!isBaseData,"srcview");
                this.initTarViewTree();
                // Here isTreeVisible ends up true only in base-data list mode. True shows the
                // basedataflex list panel and hides the dimension tree panels. False does the
                // reverse, for the base-data tree and for source-view mode.
                boolean isTreeVisible =false;
                if(isBaseData) {
                    if (!isTree()) {
                        isTreeVisible=true;
                        this.refreshBillList();
                    }else {
                        this.initBaseDataTree();
                    }
                }else {
                    this.initSrcViewTree();
                }
                this.getView().setVisible(isTreeVisible,"basedataflex");
                this.getView().setVisible(!isTreeVisible,"dimensionflex","allshrink");
                break;
            case "baseobject":
                //防止用户手工清除;
                if(Objects.isNull(newValue)||"".equals(newValue)){
                    this.getModel().beginInit();
                    this.getModel().setValue("baseobject",oldValue);
                    this.getModel().endInit();
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Opens the catalog F7 with one required selection. The choice comes back to
        // closedCallBack under the action id "baseobjectf7".
        if(((Control)evt.getSource()).getKey().equals("baseobject")){
            BaseDataF7Parameter baseDataF7Paramter=getBaseDataF7Paramter();
            baseDataF7Paramter.setType(BaseDataF7TypeEnum.CATALOG);
            baseDataF7Paramter.setMultiSelect(false);
            baseDataF7Paramter.setMustSelected(true);
            NewBaseDataF7Utils.openF7(this.getView(),baseDataF7Paramter,new CloseCallBack(this,"baseobjectf7"));
        }

    }

    /**
     * In list mode the left side is the bill list, so clearing means dropping its selection. In
     * tree mode the base class clears the tree.
     */
    @Override
    protected void clearLeft() {
        if(!isTree()){
            BillList billList =this.getView().getControl("billlistap");
            billList.clearSelection();
        }else {
            super.clearLeft();
        }
    }

    protected boolean isBaseData(){
        return ImportTypeEnum.BASEDATA.getValue().equals(this.getModel().getValue("importtype"));
    }

    /**
     * istree is set in closedCallBack when a catalog is picked. It decides the list or tree path
     * in clearLeft, getSrcSelectNodes and addNewTarNodes.
     */
    protected boolean isTree(){
        return (boolean)this.getModel().getValue("istree");
    }

    @Override
    protected void go() {
        // A base-data import without a chosen catalog is stopped here, before the base class
        // starts the import step.
        if(this.isBaseData()) {
            Object value = this.getModel().getValue("baseobject");
            if (ObjectUtils.isEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("请选择基础资料实体。", "MemberImportPlugin_16", "epm-epbs-formplugin"));
            }
        }
        super.go();
    }

    @Override
    protected void initSrcViewTree() {
        // Builds the left tree from the members of the chosen source view, with multi-select on
        // and the root not selectable.
        Long dimensionId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        TreeView srcTreeView = (TreeView) this.getView().getControl("treeleft");
        DimMemTreeContext context = new DimMemTreeContext(this.getModelId(),dimensionId, this.getSrcViewId());
        context.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);
        context.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        new MemberShareTreeBuilder<>(context).buildTree(srcTreeView);
    }

    protected void initBaseDataTree(){
        // With no entity chosen yet, the left tree is just emptied. With an entity but no number
        // or name field, it fails instead of building a tree without labels.
        String baseEntity=(String)this.getModel().getValue("baseobjectentity");
        if(StringUtils.isEmpty(baseEntity)){
            TreeView srcTreeView = (TreeView) this.getView().getControl("treeleft");
            srcTreeView.deleteAllNodes();
            return;
        }
        String srcNumberField=(String)this.getModel().getValue("srcnumberfield");
        String srcNameField=(String)this.getModel().getValue("srcnamefield");
        if(StringUtils.isEmpty(srcNumberField)||StringUtils.isEmpty(srcNameField)){
            throw new KDBizException(ResManager.loadKDString("所选基础资料未设置编码或名称字段。", "MemberImportPlugin_17", "epm-epbs-formplugin"));
        }
        // srcParentField comes from the model but srcRefParentField comes from the page cache.
        // Both are written by setBaseDataInfo, so that call must come before this one.
        String srcParentField=(String)this.getModel().getValue("srcParentField");
        String srcRefParentField=(String)this.getPageCache().get("srcRefParentField");
        DynamicTreeContext dynamicTreeContext = new DynamicTreeContext(baseEntity);
        dynamicTreeContext.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);
        dynamicTreeContext.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        dynamicTreeContext.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        // The configured fields are aliased to id, number, name and parent, the names the tree
        // builder reads. Example: fields "fid", "fnumber", "fname" and "fparent" give "fid as
        // id,fnumber as number,fname as name,fparent as parent".
        dynamicTreeContext.setSelectFields(srcRefParentField+" as id,"+srcNumberField+" as number,"+srcNameField+" as name,"+srcParentField+" as parent");
        QFilter filter = getBaseDataQFlter().toFilter();
        if(filter!=null){
            dynamicTreeContext.addFilter(filter);
        }
        // Any failure while building, for example when the parent field does not link rows into a
        // tree, is reported as a message asking for a correct parent field.
        try {
            new SimpleDynamicTreeBuilder(dynamicTreeContext).buildTree((TreeView)this.getView().getControl("treeleft"));
        }catch (Exception e){
            throw new KDBizException( ResManager.loadKDString("所选基础资料上级字段不能构成树，请正确设置上级字段。", "MemberImportPlugin_18", "epm-epbs-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The F7 is single select, so the first key of the returned map is taken as the catalog
        // id. A null result means the dialog closed without a choice and nothing changes.
        if (key.equals("baseobjectf7")) {
            Object returnDataStr= closedCallBackEvent.getReturnData();
            if(returnDataStr==null) {
                return;
            }
            Map<String, SelectedBaseData> returnData = (Map<String, SelectedBaseData>)returnDataStr;
            if(!returnData.isEmpty()) {
                Set<String> keySet = returnData.keySet();
                List<String> list = new ArrayList(keySet);
                if (!list.isEmpty()) {
                    String objectId = list.get(0);
                    this.getModel().setValue("baseobjectid",Long.parseLong(objectId));
                    SelectedBaseData selectedBaseData =(SelectedBaseData)returnData.get(objectId);
                    if (selectedBaseData != null) {
                        this.getModel().setValue("baseobject", selectedBaseData.getName());
                    }
                    // setBaseDataInfo throws when the catalog has no number or name field. In that
                    // case baseobjectid and baseobject are already updated but the tree or list
                    // below is not rebuilt.
                    this.setBaseDataInfo(Long.parseLong(objectId));

                    String entityName=(String)this.getModel().getValue("baseobjectentity");
                    String srcParentField=(String)this.getModel().getValue("srcParentField");
                    //200000条取消查表节点树，改为临时大表树
                    boolean initBaseDataTree=false;
                    // Tree mode is chosen only when a parent field exists and fewer than 200000
                    // rows match the current catalog and search filter. Example: 150000 rows give
                    // a tree, 250000 rows give the paged list, and a catalog with no parent field
                    // always uses the list.
                    if(StringUtils.isNotEmpty(srcParentField)) {
                        initBaseDataTree=QueryServiceHelper.queryOne(entityName,"count(1) as count",this.getBaseDataQFlter().toArray()).getInt("count")<200000;
                    }
                    this.getModel().setValue("istree",initBaseDataTree);
                    this.getView().setVisible(initBaseDataTree,"dimensionflex","inlcludechildflex","allshrink");
                    this.getView().setVisible(!initBaseDataTree,"basedataflex");
                    if(initBaseDataTree){
                        initBaseDataTree();
                    }else {
                        BillList billList =this.getControl("billlistap");

                        // The list is pointed at the chosen entity in every way it takes one, and
                        // its entry entity settings are cleared first. The entity is also stored
                        // under "entityId" so initialize rebinds to it.
                        billList.setBillFormId(entityName);
                        billList.getContext().getEntryEntityDtos().clear();
                        billList.setEntityId(entityName);
                        billList.setEntryEntity(entityName);
                        billList.changeBillFormId(entityName);
                        this.getPageCache().put("entityId",entityName);
                        billList.clearSelection();
                        // A non-blank entity name orders by id, otherwise by createtime then id.
                        // The page index is reset so the new entity shows from its first page.
                        if(!StringUtils.isBlank(entityName)) {
                            billList.setOrderBy("id");
                        }else {
                            billList.setOrderBy("createtime,id");
                        }
                        billList.setPageIndex(0);
                        billList.refresh();
                        this.getView().updateView("billlistap");
                    }
                }
            }

        }
    }

    /**
     * Checks that the catalog defines number and name fields before writing anything, so a failed
     * check leaves the earlier field settings in the model.
     */
    protected void setBaseDataInfo(long bdId){
        BaseDataInfoBean baseDataFieldInfo= BaseDataServiceHelper.getBaseDataInfo(bdId);
        if(baseDataFieldInfo.getSrcNumberField()==null
                ||baseDataFieldInfo.getSrcNameField()==null){
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料未指定编码和名称字段，请进行指定。","BaseDataServiceHelper_1", "epm-epbs-business"), baseDataFieldInfo.getName()));
        }
        // These model values and the page-cache parent reference are what the list columns,
        // filters, tree building and transformNodes read later.
        this.getModel().setValue("baseobjectentity",baseDataFieldInfo.getEntityName());
        this.getModel().setValue("srcnumberfield",baseDataFieldInfo.getSrcNumberField());
        this.getModel().setValue("srcnamefield",baseDataFieldInfo.getSrcNameField());
        this.getModel().setValue("srcParentField",baseDataFieldInfo.getSrcParentField());
        this.getModel().setValue("basedatatype",baseDataFieldInfo.getBaseDataType());
        this.getPageCache().put("srcRefParentField",baseDataFieldInfo.getSrcRefParentField());
    }

    @Override
    protected List<?> getSrcSelectNodes() {
        // The element type returned here decides how addNewTarNodes reads the selection. List mode
        // returns ListSelectedRow objects and throws when nothing is selected. Tree mode returns
        // the base class result, which is read as node-id strings.
        if(!isTree()) {
            BillList billList =this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows=billList.getSelectedRows();
            if(selectedRows!=null&&!selectedRows.isEmpty()){
                return selectedRows;
            }else {
                throw new KDBizException(ResManager.loadKDString("请选择需要引入的基础资料。","MemberImportPlugin_7", "epm-epbs-formplugin"));
            }
        }else {
            return super.getSrcSelectNodes();
        }
    }

    @Override
    protected void addNewTarNodes(TreeNode tarRoot, TreeNode tarNode, List<?> srcSelectNodes) {
        Long dimensionId=(Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
        EpbsMemberCache memberCache= EpbsMemberCacheHelper.get(this.getModelId(),dimensionId);
        EpbsModelCache modelCache=EpbsModelCacheHelper.get(this.getModelId());
        long viewGpId=this.getViewGpId();
        ViewBean viewGp=modelCache.getViewById(viewGpId);
        // The view-group name is used only in the error message and is empty when the group is not
        // in the model cache.
        String viewGpName =viewGp!=null?((ViewBean)viewGp).getNameString():"";
        Set<String> lowerCaseNumbeSet= memberCache.getLowerCaseNumbeSet(viewGpId);
        TreeView tarTree = getView().getControl("treeright");
        // Numbers are taken from the whole target tree, not just from tarNode, so a number used
        // anywhere in the target view is refused.
        Set<String> rightNumbers = getNodeNumber(tarRoot);
        Map<String, TreeNode> importNodeMap = new LinkedHashMap<>(16);
        LinkedHashMap<String, SelectedBaseData> selectedMap = new LinkedHashMap<>(16);
        Set<Long> selectIds=Sets.newHashSetWithExpectedSize(srcSelectNodes.size());
        // In list mode the selected primary keys are resolved into number and name through the
        // entity and fields stored by setBaseDataInfo.
        if(!this.isTree()) {
            for(Object row:srcSelectNodes ){
                Long pk=(Long)((ListSelectedRow)row).getPrimaryKeyValue();
                selectIds.add(pk);
            }
            String entityName = (String) this.getModel().getValue("baseobjectentity");
            String srcNumberField = (String) this.getModel().getValue("srcnumberfield");
            String srcNameField = (String) this.getModel().getValue("srcnamefield");
            EntryGridUtils.setSelectedData(selectIds,selectedMap,entityName, srcNumberField, srcNameField);
        }else{
            TreeView leftTree = getView().getControl("treeleft");
            TreeNode leftRoot = AbstractTreeBuilder.getRootWithCache(leftTree);
            boolean includeChild=this.getModel().getDataEntity().getBoolean("includechild");
            // level stays 0 unless includechild is set, which makes buildChildrenNode take only
            // the selected nodes themselves.
            int level=0;
            if(includeChild){
                level=this.getModel().getDataEntity().getInt("level");
            }
            for (Object srcSelectNodeObj : srcSelectNodes) {
                String srcSelectNode = (String) srcSelectNodeObj;
                long srcSelectNodeId = Long.parseLong(srcSelectNode);
                selectIds.add(srcSelectNodeId);
                // Selected ids are looked up in the cached left tree, and ids not found there are
                // skipped.
                TreeNode treeNode = leftRoot.getTreeNode(srcSelectNode);
                if (treeNode != null) {
                    buildChildrenNode(selectedMap, treeNode, level, tarNode.getId());
                }

            }
        }
        if(!selectedMap.isEmpty()) {
            Set<String> numbers =Sets.newHashSetWithExpectedSize(selectedMap.size());
            List<String> existNumbers = new ArrayList<>(10);
            List<String> existBaseDataNumbers = new ArrayList<>(10);
            for (Map.Entry<String, SelectedBaseData> tempEntry : selectedMap.entrySet()) {
                SelectedBaseData selectedBaseData = tempEntry.getValue();
                String realNumber = selectedBaseData.getNumber();
                // Checks run in this order: number format, then collection of duplicates, then a
                // direct throw when the number already exists in the view group, compared in lower
                // case. Only after the loop are the collected duplicates within the selection
                // reported, and then those already in the target tree.
                MemberSaveValidUtil.checkNumber(realNumber);
                this.exitNumbers(selectedBaseData, numbers, rightNumbers, existBaseDataNumbers, existNumbers);
                if (lowerCaseNumbeSet.contains(realNumber.toLowerCase())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”成员已经在“%2$s”视图组下存在，请使用新增共享成员功能。","MemberImportPlugin_14", "epm-epbs-formplugin"),realNumber,viewGpName));
                }

            }
            if (!existBaseDataNumbers.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("所选的数据存在重复编码“%s”，请重新选择。", "MemberImportPlugin_3", "epm-epbs-formplugin"), String.join(",", existBaseDataNumbers)));
            }
            if (!existNumbers.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("目标视图已存在编码“%s”，请重新选择。", "MemberImportPlugin_4", "epm-epbs-formplugin"), String.join(",", existNumbers)));
            }
            for (Map.Entry<String, SelectedBaseData> tempEntry : selectedMap.entrySet()){
                buildImportNodes(importNodeMap,tempEntry.getValue(), tarNode);
            }
        }
        // Nodes are attached after all are built. A node whose parent id is another imported node
        // goes under that node, and every other node goes directly under tarNode. Example: a
        // selected "A" with child "A1" gives tarNode → A → A1.
        for (TreeNode treeNode : importNodeMap.values()) {
            TreeNode parentTreeNode = importNodeMap.get(treeNode.getParentid());
            if (parentTreeNode != null) {
                parentTreeNode.addChild(treeNode);
            } else {
                tarNode.addChild(treeNode);
            }
        }
        // The root is cached after the children are attached, so saveData later reads a tree that
        // includes the new nodes.
        AbstractTreeBuilder.cacheNode(tarTree, tarRoot);
        tarTree.addNodes(new ArrayList<>(importNodeMap.values()));
        tarTree.expand(tarNode.getId());
    }

    //引入时依赖树的引入级次存在多层导入
    protected void buildChildrenNode( Map<String, SelectedBaseData> selectedMap,TreeNode treeNode, int level, String parenId) {
        // A node with no text is skipped together with its subtree. The text is split at the first
        // run of whitespace: "A01 Sales Dept" gives number "A01" and name "Sales Dept", and "A01"
        // alone gives an empty name.
        String text = treeNode.getText();
        if(text==null){
            return;
        }
        String[] parts = text.split("\\s+", 2);
        String number =parts[0];
        String name = parts.length >= 2 ? parts[1] : "";
        String srcSelectNodeId=treeNode.getId();
        String nodeId=String.valueOf(GlobalIdUtil.genGlobalLongId());
        // Entries are keyed by the source node id and the first one wins. If a child is selected
        // before its parent, it keeps tarNode as its parent and is not moved under the parent that
        // is reached later.
        SelectedBaseData selectedBaseData=selectedMap.computeIfAbsent(srcSelectNodeId,k->{
            return new SelectedBaseData(nodeId,parenId,Long.valueOf(Long.parseLong(srcSelectNodeId)) , name,number);
        });
        // Each level of recursion uses one unit of level. Example: level 2 takes the selected
        // node, its children and its grandchildren. Children are linked through the new node id of
        // the entry actually kept in the map.
        if(level>0){
            List<TreeNode> children=treeNode.getChildren();
            if(children!=null) {
                level--;
                for (TreeNode child : children) {
                    buildChildrenNode(selectedMap, child, level, selectedBaseData.getNodeId());
                }
            }
        }
    }

    private void exitNumbers(SelectedBaseData selectedBaseData, Set<String> numbers, Set<String> rightNumbers, List<String> existBaseDataNumbers, List<String> existNumbers) {
        // Numbers are compared upper-cased but reported as entered. Example: selecting "a1" and
        // then "A1" reports "A1" as a duplicate within the selection. A number whose upper-case
        // form is already in the target tree is reported as existing there.
        String number = selectedBaseData.getNumber().toUpperCase();
        String realNumber=selectedBaseData.getNumber();
        if (!numbers.add(number)) {
            existBaseDataNumbers.add(realNumber);
        }
        if (rightNumbers.contains(number)) {
            existNumbers.add(realNumber);
        }
    }

    /**
     * The map is keyed by the new node id, which attachment in addNewTarNodes looks up as the
     * parent id.
     */
    private void buildImportNodes(Map<String, TreeNode> importNodeMap, SelectedBaseData selectedBaseData, TreeNode tarNode) {
        TreeNode treeNode = buildImportNode(selectedBaseData, tarNode);
        importNodeMap.put(treeNode.getId(), treeNode);

    }
    protected TreeNode buildImportNode(SelectedBaseData selectedBaseData, TreeNode tarNode) {

        // Ids missing from the selection data are filled in: a new global id for the node, and
        // tarNode as the parent.
        String nodeId = selectedBaseData.getNodeId();
        if(nodeId==null){
            nodeId =String.valueOf(GlobalIdUtil.genGlobalLongId());
        }
        String parentNodeId =selectedBaseData.getParentNodeId();
        if(parentNodeId==null){
            parentNodeId =tarNode.getId();
        }
        String number = selectedBaseData.getNumber();
        StringBuilder builder = new StringBuilder();
        // The label is the number and name followed by the imported marker text, and the blue
        // colour also sets these pending nodes apart.
        builder.append(number).append(" ").append(selectedBaseData.getName());
        TreeNode importNode=new TreeNode(parentNodeId,nodeId,
                String.format(ResManager.loadKDString("%s （引入）", "MemberImportPlugin_2", "epm-epbs-formplugin"),builder));
        importNode.setColor("blue");
        Map<String, Object> data = new HashMap<>(16);
        data.put("name", selectedBaseData.getName());
        // source carries the base-data or source-member id that transformNodes uses for copying.
        // isNew marks the node for getRightNewNodes.
        data.put("source",selectedBaseData.getId());
        data.put("id", Long.parseLong(nodeId));
        data.put("isNew", true);
        data.put("number", number);
        Map<String, Object>tarNodeData=(Map)tarNode.getData();
        // These are computed from tarNode even for nested imports. Example: target longnumber
        // "Root!A" at level 2 and number "B1" give "Root!A!B1" at level 3. getRightNewNodes
        // recomputes both from the real parent at save time.
        data.put("longnumber", tarNodeData.get("longnumber") + "!" + number);
        data.put("level", ((Integer)tarNodeData.get("level")).intValue() + 1);
        importNode.setData(data);
        return importNode;
    }


    @Override
    protected void saveData() {
        // Save errors are collected in sb and shown instead of closing the form, so the user keeps
        // the pending nodes.
        StringBuilder sb = new StringBuilder();
        OperateOption option = OperateOption.create();
        TreeView treeRightView = getView().getControl("treeright");
        TreeNode rightRoot = AbstractTreeBuilder.getRootWithCache(treeRightView);
        Set<String> parentIds =new LinkedHashSet<>(16);
        Map<String, TreeNode> rightNewNodes = new LinkedHashMap<>(16);
        Set<String> addNewNumbers =new LinkedHashSet<>(16);
        // Walks the whole target tree, renumbers it and gathers only the new nodes, in tree order.
        getRightNewNodes(rightRoot, rightNewNodes, parentIds, addNewNumbers);
        List<DynamicObject> toSaveMembers = transformNodes(rightNewNodes);
        DimTypeBean dimType=this.getDimType();
        // With no new nodes there is nothing to save and the form just closes.
        if(!toSaveMembers.isEmpty()) {
            Set<String> memberNumbers =Sets.newHashSetWithExpectedSize(toSaveMembers.size());
            TXUtils.required(txhandle->{
                if(!toSaveMembers.isEmpty()) {
                    Map<Long,Long>idsMap=new LinkedHashMap<>(16);
                    // One database id is fetched for each new member. idsMap maps each node's
                    // temporary id to its new id. Because nodes come parent before child, a parent
                    // is remapped before its children look it up. Example: new node 10 gets 9001,
                    // and then child 11 with parent 10 is pointed at 9001. Parents that already
                    // existed are not in the map and keep their ids.
                    long[] newIds = DBServiceHelper.genLongIds(null,toSaveMembers.size());
                    for(int i=0;i<toSaveMembers.size();i++){
                        DynamicObject dynamicObject =toSaveMembers.get(i);
                        idsMap.putIfAbsent(dynamicObject.getLong("id"), newIds[i]);
                        dynamicObject.set("id",newIds[i]);
                        memberNumbers.add(dynamicObject.getString("number"));
                        Long parentId=idsMap.get(dynamicObject.getLong("parent"));
                        if(parentId!=null){
                            dynamicObject.set("parent",parentId);
                            dynamicObject.set("parent_id",parentId);
                        }
                    }
                        // All new members are saved in one save operation on the dimension's
                        // member tree entity. A failed result is turned into a KDBizException only
                        // to read its message.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save", dimType.getMemberTreemodel(), toSaveMembers.toArray(new DynamicObject[0]), option);
                        if (!operationResult.isSuccess()) {
                            try {
                                OperationResultUtil.throwOperationResult(operationResult);
                            } catch (KDBizException kdBizException) {
                                sb.append(kdBizException.getMessage());
                            }
                        }


                }

                if (sb.length() > 0) {
                    this.getView().showMessage("", sb.toString(), MessageTypes.Default);
                } else {
                    Long dimensionId =(Long)this.getView().getFormShowParameter().getCustomParam("dimensionId");
                    EpbsModelCache modelCache=EpbsModelCacheHelper.get(this.getModelId());
                    DimensionBean dimensionBean =modelCache.getDimensionById(dimensionId);
                    // The app number is lower-cased with a fixed locale, so the log key does not
                    // depend on the server's default locale.
                    String appNum = ModelCacheHelper.getModel(this.getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                    String opMember=String.join(",",memberNumbers);
                    OperationTypeInfo operationTypeInfo=new OperationTypeInfo("importMember",new MultiLangEnumBridge("维度成员系统导入","MemberImportPlugin_13", "epm-epbs-formplugin"));
                    // The log names the dimension, the saved numbers joined by commas, and their
                    // count. It is written only when no save error was collected.
                    OperationLogUtil.writeLog(appNum, this.getView().getEntityId(),operationTypeInfo,
                            new MultiLangEnumBridge("维度“%1$s”，新增或修改更新维度成员（%2$s）总共%3$s条数据。",
                                    "MemberImportPlugin_15","epm-epbs-formplugin",
                                    new Object[]{dimensionBean.getNameString(),opMember,memberNumbers.size()}));
                    this.getView().close();
                }
            });
        } else {
            this.getView().close();
        }
    }



    protected void getRightNewNodes(TreeNode parentNode, Map<String, TreeNode> rigthNewNodes, Set<String> parentIds, Set<String> addNewNumbers) {
        // Walks the tree parent before child and rewrites each child's data from its parent: dseq,
        // longnumber, level and parentid. The root's data must hold a longnumber and an Integer
        // level.
        List<TreeNode> rightChildren = parentNode.getChildren();
        if (rightChildren != null) {

            for (int i = 0; i < rightChildren.size(); i++) {
                // dseq follows sibling order from 1 upward, because each child reads the value its
                // previous sibling just received. Stored sequence values are replaced. Example:
                // three children get 1, 2 and 3.
                int lastSeq = i > 0 ? ((Integer)this.getNodeProperty("dseq", rightChildren.get(i - 1))).intValue() : 0;
                TreeNode rightChild = rightChildren.get(i);
                Map<String, Object> data = (Map)rightChild.getData();
                data.put("dseq", lastSeq + 1);
                String number =(String) this.getNodeProperty("number", rightChild);
                data.put("longnumber", getNodeProperty("longnumber", parentNode) + "!" + number);
                data.put("level", ((Integer)this.getNodeProperty("level", parentNode)).intValue() + 1);
                data.put("parentid", this.getNodeProperty("id", parentNode));
                // Only nodes flagged as new are collected. Two new nodes whose numbers match
                // without regard to case stop the save, even when they sit under different
                // parents.
                if (isNewNode(rightChild)) {
                    rigthNewNodes.put(rightChild.getId(), rightChild);
                    parentIds.add(parentNode.getId());

                    if (!addNewNumbers.add(number.toUpperCase())) {
                        throw new KDBizException(String.format(ResManager.loadResFormat("成员“%s”在目标视图下的显示编码重复，不能成员引入。", "MemberImportPlugin_5", "epm-epbs-formplugin",new Object[]{number})));
                    }

                }

                if (rightChild.getChildren() != null && !rightChild.getChildren().isEmpty()) {
                    getRightNewNodes(rightChild, rigthNewNodes, parentIds, addNewNumbers);
                }

            }
        }

    }

    protected  List<DynamicObject> transformNodes(Map<String, TreeNode> rightNewNodes) {
        // Builds one unsaved member object for each new node, in map order. A target view must be
        // selected, because its id and view group are written into every member.
        DynamicObject tarview = (DynamicObject)getModel().getValue("tarview");
        Long tarViewId = Long.valueOf(tarview.getLong("id"));
        Long objectId =(Long) getModel().getValue("baseobjectid");
        List<DynamicObject> toSaveMembers = new ArrayList<>(rightNewNodes.size());
        Long dimensionId = (Long)getView().getFormShowParameter().getCustomParam("dimensionId");
        EpbsModelCache modelCache=getModelCache();
        ViewBean view=modelCache.getViewById(tarViewId);
        DimTypeBean dimType =this.getDimType();
        long modelId =this.getModelId();
        Map<Object, DynamicObject> memberMap=null;
        Map<Object, DynamicObject> baseMemberMap =null;
        // In source-view mode, the source members named by each node's source id are loaded once,
        // together with the base members they point to. This avoids a query for each node.
        if(!isBaseData()){
            // 从源视图引入时，复制源成员及其基础成员数据
            memberMap=BusinessDataServiceHelper.loadFromCache(rightNewNodes.values().stream().map(o-> ((Map)o.getData()).get("source")).distinct().toArray(), EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel()));
            baseMemberMap=BusinessDataServiceHelper.loadFromCache(memberMap.values().stream().map(o->o.getLong("member_id")).toArray(), EntityMetadataCache.getDataEntityType(dimType.getBaseMemberModel()));

        }

        for (TreeNode node : rightNewNodes.values()) {
            DynamicObject member = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());
            if(!isBaseData()&&memberMap!=null){
                DynamicObject fromDynamicObject=memberMap.get(((Map)node.getData()).get("source"));
                if(fromDynamicObject!=null) {
                    // The source member is copied as a whole. Its base member is copied into a new
                    // object with a new global id and the system-import source type. The reference
                    // fields are zeroed so the new member does not point at the original.
                    kd.epm.epbs.business.permission.util.DynamicObjectUtils.copy(fromDynamicObject, member);
                    if (baseMemberMap != null) {
                        DynamicObject fromBaseMember = baseMemberMap.get(member.getLong("member_id"));
                        if (fromBaseMember != null) {
                            DynamicObject baseMember = DynamicObjectUtils.newDynamicObject(dimType.getBaseMemberModel());
                            kd.epm.epbs.business.permission.util.DynamicObjectUtils.copy(fromBaseMember, baseMember);
                            long id=GlobalIdUtil.genGlobalLongId();
                            baseMember.set("id",id);
                            baseMember.set("sourcetype", MemberSourceTypeEnum.SYSIMPORT.getValue());
                            member.set("member", baseMember);
                            member.set("member_id", id);
                            member.set("refmember", 0l);
                            member.set("refmember_id", 0l);
                        }
                    }
                }
                // A node with no children list becomes a stored member.
                if(node.getChildren() == null) {
                    member.set("storagetype", MemberStorageTypeEnum.STORED.getValue());
                }
            }
            // Number and name are cut to the maximum length of their properties. Example: with a
            // maximum of 50, a 60-character name keeps its first 50 characters.
            TextProp tpNameProp=(TextProp)member.getDynamicObjectType().getProperty("Name");
            int iNameLen=tpNameProp.getMaxLenth();

            TextProp tpNumberProp=(TextProp)member.getDynamicObjectType().getProperty("number");
            int iNumberLen=tpNumberProp.getMaxLenth();
            String number =(String) this.getNodeProperty("number", node);
            String name=(String) this.getNodeProperty("name", node);
            // The id is the tree node's temporary id. saveData replaces it with a database id and
            // remaps parent links that point to other new nodes.
            member.set("id", Long.valueOf(node.getId()));
            member.set("number", StringUtils.substring(number,0,iNumberLen));
            member.set("name",org.apache.commons.lang3.StringUtils.substring(name,0,iNameLen));
            member.set("sourcetype", MemberSourceTypeEnum.SYSIMPORT.getValue());
            member.set("source", this.getNodeProperty("source",node));
            member.set("reftype", MemberRefTypeEnum.ADDNEW.getValue());
            member.set("object", objectId);
            // The parent is the matching new node when the parentid data resolves in the map, and
            // otherwise the tree node's own parent id.
            TreeNode parentNode = (TreeNode)rightNewNodes.get(getNodeProperty("parentid", node));
            long parentId = parentNode == null ? Long.parseLong(node.getParentid()) : Long.parseLong(parentNode.getId());
            member.set("parent", Long.valueOf(parentId));
            member.set("parent_id", Long.valueOf(parentId));
            member.set("level",getNodeProperty("level", node));
            member.set("dseq",getNodeProperty("dseq", node));
            member.set("model", Long.valueOf(modelId));
            member.set("model_id", this.getModelId());
            member.set("dimension", dimensionId);
            member.set("dimension_id", dimensionId);
            // The view group is taken from the target view in the model cache, so that view must
            // be present there.
            member.set("viewgp", view.getGroupId());
            member.set("viewgp_id", view.getGroupId());
            member.set("view", tarViewId);
            member.set("view_id", tarViewId);
            toSaveMembers.add(member);
        }
        return toSaveMembers;
    }


}
