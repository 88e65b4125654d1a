/*
 * Form plugin for editing a property defined on a dimension, with subclasses supplying the member
 * F7 parameters. It wires F7 filters for the reference dimension, view groups and enum fields. On
 * new forms it fills in dimension, model and view group from the show parameters. It also locks
 * fields in edit and view modes. Before property value rows are deleted, it checks two reference
 * sources and cancels the deletion if any row is in use. The "sourcenumber" click opens a member
 * picker, and the closed callback writes the picked members into the value entry. Duplicate source
 * numbers are dropped first. Successful save or delete invalidates the dimension's property cache.
 */
package kd.epm.epbs.formplugin.model.prop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.DimensionF7SelectListener;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public abstract class PropertyDefinedFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit refDimension = this.getControl("refdimension");
        // The reference dimension picker is filtered by DimensionF7SelectListener for the current
        // model.
        refDimension.addBeforeF7SelectListener(new DimensionF7SelectListener(this,getModelId()));
        // Clicks on the source number are handled in click, which opens the member picker.
        this.addClickListeners(new String[]{"sourcenumber"});

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("viewgpids");
        // The view group field may be absent from the form layout, so the listener is only added
        // when the control exists.
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        // The enum F7 is limited to the current model in beforeF7Select.
        this.addF7SelectListener(this, "enum");
    }
    /**
     * Used by the delete checks, the cache invalidation and the view group filter. It throws
     * KDBizException when the dimension field is empty, which aborts the calling operation with
     * the shown message.
     */
    protected Long getDimensionId(){
        DynamicObject dimension = (DynamicObject)getModel().getValue("dimension");
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度已被删除，请重新打开页面。", "PropertyDefinedFormPlugin_1", "epm-epbs-formplugin"));
        }
        return dimension.getLong("id");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (status.equals(OperationStatus.ADDNEW)){
            // The dimension id comes from the custom parameter "dimension". If it is missing, a
            // tip is shown and the method returns, skipping the copy and view group steps.
            if(getModel().getValue("dimension")==null){
                Object dimension =  getView().getFormShowParameter().getCustomParam("dimension");
                if (dimension == null) {
                    getView().showTipNotification(ResManager.loadKDString("维度已被删除，请重新打开页面。", "PropertyDefinedFormPlugin_1", "epm-epbs-formplugin"));
                    return;
                }
                // Loads the dimension with only its "model" field. Dimension and model are set
                // only when the dimension is still found.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimension, this.getMetaDataEntity(getView(), "epbs_dimension"),"model");
                if(dynamicObject!=null){
                    getModel().setValue("dimension",dimension);
                    getModel().setValue("model",dynamicObject.get("model"));
                }

            }
            Boolean isCopy = (Boolean)getView().getFormShowParameter().getCustomParam("iscopy");
            // Objects.equals also covers a null parameter. When copying, "copy" is appended, so
            // number "P01" becomes "P01copy".
            if (Objects.equals(isCopy,true)){
                getModel().setValue("number",getModel().getValue("number")+"copy");
                getModel().setValue("name",getModel().getValue("name")+"copy");
            }
            // Marks the prefilled values as unchanged so they do not count as user edits.
            getModel().setDataChanged(false);
            Long viewId = (Long) getView().getFormShowParameter().getCustomParam("viewId");
            if(viewId!=null){
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
                ViewBean viewById = epbsModelCache.getViewById(viewId);
                // The view's group id becomes the single entry of the multi-select view group
                // field, passed as a one-element string array.
                long groupId = viewById.getGroupId();
                String[] ids = {String.valueOf(groupId)};
                getModel().beginInit();
                getModel().setValue("viewgpids",ids);
                getModel().endInit();
                // Cleared again because setting the view group after the first reset would
                // otherwise mark the data as changed.
                getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);


    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if(getView().getFormShowParameter().getStatus()==OperationStatus.EDIT){
            Boolean flag = (Boolean)getView().getFormShowParameter().getCustomParam("shouldSetEditStatus");
            // In edit mode, the toolbar is hidden and the definition fields are disabled unless
            // the caller passes shouldSetEditStatus as true.
            if (!flag) {
                getView().setVisible(false, "advcontoolbarap");
                getView().setEnable(false,"refdimension","propvalues", "datatype","name","description","timetype","basedata","enum");
            }
        }
        // View mode hides the toolbar and confirm button and locks the value entry.
        if(getView().getFormShowParameter().getStatus()==OperationStatus.VIEW){
            getView().setVisible(false, "advcontoolbarap");
            getView().setEnable(false,"propvalues");
            getView().setVisible(false, "btnsure");
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if("deleteentry".equals(operateKey)){
            //维属性值-删除
            EntryGrid entryGrid = (EntryGrid)this.getControl("propvalues");
            IDataModel dataModel =  this.getModel();
            long propId = dataModel.getDataEntity().getLong("id");
            // A property with id 0 has not been saved, so none of its values can be referenced and
            // deletion goes ahead unchecked.
            if(propId==0){
                return;
            }
            int[] selectRows = entryGrid.getSelectRows();
            // Maps each saved value id to its grid row index, for reporting rows. Rows with id 0
            // are new and have no stored references, so they are left out.
            Map<Long,Integer> propValueMap = new HashMap<>(selectRows.length);
            for(int selectRow:selectRows){
                DynamicObject entryRowEntity = dataModel.getEntryRowEntity("propvalues", selectRow);
                long id = entryRowEntity.getLong("id");
                if(id!=0){
                    propValueMap.put(id,selectRow);
                }
            }
            long modelId = getModelId();
            Long dimensionId = getDimensionId();
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            // Finds member property value records of this property that point at any selected
            // value. The ids are compared as strings.
            QFilter qFilter = new QFilter("propertydefined","=",propId).and("propval","in",propValueMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"), "memberid,propval", qFilter.toArray());
            if(!dynamicObjects.isEmpty()){
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
                List<String> msgList = new ArrayList<>(dynamicObjects.size());
                for(DynamicObject dynamicObject:dynamicObjects){
                    long propVal = dynamicObject.getLong("propval");
                    long memberId = dynamicObject.getLong("memberid");
                    // Only records whose member is still in the dimension cache are reported.
                    List<MemberBean> members = epbsMemberCache.getMembersByBaseMemberIds(Collections.singletonList(memberId), null);
                    if(CollectionUtils.isNotEmpty(members)){
                        //第%s行已经被成员“%s %s”引用，不允许删除。
                        MemberBean memberBean = members.get(0);
                        // The row shown is the grid index plus one, so a value at index 2 is
                        // reported as row 3.
                        msgList.add(String.format(ResManager.loadKDString("第%1$s行已经被成员“%2$s %3$s”引用，不允许删除。", "PropertyDefinedFormPlugin_2", "epm-epbs-formplugin")
                                , propValueMap.get(propVal)+1
                                , memberBean.getNumber()
                                , memberBean.getNameString()));
                    }
                }
                // All messages are joined with spaces into one tip, and the delete is cancelled.
                getView().showTipNotification( String.join(" ",msgList));
                args.setCancel(true);
            }
            MemberRefHelper memberRefHelper = MemberRefHelper.getInstance(modelId, dimensionId);
            // Switches the helper to checking property values before hasRef is called with the
            // selected value ids.
            memberRefHelper.setPropValue(true);
            MemberRefResult memberRefResult = memberRefHelper.hasRef(new ArrayList<>(propValueMap.keySet()));
            if(memberRefResult.isHasRef()){
                List<RefBean> hasRefList = memberRefResult.getHasRefList();
                List<String> msgList = new ArrayList<>(dynamicObjects.size());
                if(hasRefList!=null){
                    for(RefBean refBean:hasRefList){
                        //第%s行已经被成员“%s”引用，不允许删除。
                        msgList.add(String.format(ResManager.loadKDString("第%1$s行已经被成员“%2$s”引用，不允许删除。", "PropertyDefinedFormPlugin_3", "epm-epbs-formplugin")
                                , propValueMap.get(refBean.getMemberId())+1
                                , refBean.getBizMsg()));
                    }
                }
                getView().showTipNotification( String.join(" ",msgList));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing is done when the operation failed. A null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()){
            return;
        }
        if("save".equals(operateKey) || "delete".equals(operateKey)){
            // Property definitions of the dimension are cached, so they are invalidated after a
            // save or delete to force a reload.
            EpbsPropCacheHelper.invalidate(getDimensionId());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(key.equals("sourcenumber")){
            // 选择来源
            Long sourceId = (Long)getModel().getValue("sourceid");
            // Left to the subclass. When it returns null, no picker opens.
            MemberF7Parameter f7Param = getMemberF7Paramter();
            if(f7Param!=null){
                f7Param.setShowCustomProperty(true);
                f7Param.setEnableView(true);
                f7Param.setCanSelectRoot(false);
                // The picker preselects the current source. It shows custom properties and views,
                // blocks selecting the root and skips the permission check. The action id
                // "sourcenumber" routes the result to closedCallBack.
                f7Param.setSelectId(sourceId);
                f7Param.setVerifyPermission(false);
                MemberF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "sourcenumber"));
            }
        }
    }

    /**
     * 各个树种不同参数
     */
    protected abstract MemberF7Parameter getMemberF7Paramter();

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("sourcenumber".equals(actionId)){
            // 来源
            MultiF7Result multiF7Result = (MultiF7Result)closedCallBackEvent.getReturnData();
            // A null return means there is nothing to apply.
            if(multiF7Result==null){
                return;
            }
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("propvalues");
            List<EpbsSelectedMember> list = multiF7Result.getSelectedMemberList();
            //当前分录数据集合
            DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("propvalues");
            //当前选择分录数据
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("propvalues", entryCurrentRowIndex);
            //当前分录已经选择的来源集合
            // 先添加当前分录已经选择过的，将当前分录数据编码从集合中移除，保证当前分录数据永远能选择回自己
            Set<String> numberSet = entries.stream().map(o -> ((DynamicObject) o).getString("sourcenumber")).collect(Collectors.toSet());
            numberSet.remove(entryRowEntity.getString("sourcenumber"));
            //去重
            Iterator<EpbsSelectedMember> iterator = list.iterator();
            boolean exist = false;
            while (iterator.hasNext()){
                EpbsSelectedMember next = iterator.next();
                // Set.add is false for a number already used in another row or earlier in this
                // selection, and such members are dropped. For example, if the rows hold A and B
                // and the current row is B, the set is {A}. Picking B, C, C then keeps B and C and
                // drops the second C.
                if(!numberSet.add(next.getNumber())){
                    iterator.remove();
                    exist = true;
                }
            }
            if(exist){
                getView().showTipNotification(ResManager.loadKDString("已自动去除重复的编码。", "PropertyDefinedFormPlugin_4", "epm-epbs-formplugin"));
            }
            // The rows are filled in init mode. The grid is refreshed explicitly after endInit.
            getModel().beginInit();
            // The first member reuses the current row, so only size minus one rows are added. For
            // three members picked on row 4, the members land in rows 4, 5 and 6. If every member
            // was a duplicate, the list is empty and no row changes.
            if(list.size()>1){
                //批量插入行
                getModel().batchInsertEntryRow("propvalues",entryCurrentRowIndex,list.size()-1);
            }
            for(int i =0;i<list.size();i++){
                EpbsSelectedMember selectedMember = list.get(i);
                //分录行数据实体
                DynamicObject rowEntity;
                //遍历维度来源集合 1、给当前分录赋值,2、插入分录
                if(i==0){
                    rowEntity = getModel().getEntryRowEntity("propvalues", entryCurrentRowIndex);
                }else {
                    // The index moves to the row inserted above for this member, so creator1 and
                    // modifier1 below are set on that same row.
                    rowEntity = getModel().getEntryRowEntity("propvalues", ++entryCurrentRowIndex);
                }
                // The source fields are set directly on the row entity. Creator and modifier go
                // through setValue with the row index.
                rowEntity.set("sourcenumber",selectedMember.getNumber());
                rowEntity.set("sourcename",selectedMember.getName());
                rowEntity.set("sourceid",selectedMember.getId());
                Long userId = UserUtils.getUserId();
                getModel().setValue("creator1",userId,entryCurrentRowIndex);
                getModel().setValue("modifier1",userId,entryCurrentRowIndex);
            }
            getModel().endInit();
            // Needed because values written straight to the row entities are not shown until the
            // grid is refreshed.
            getView().updateView("propvalues");
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("sourcenumber".equals(name)){
            // Only the first change in the set is read. An empty new source number also clears the
            // source name.
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)){
                getModel().setValue("sourcename","");
            }
        }else if("refdimension".equals(name)){

            // All value rows are deleted because their sources were picked under the previous
            // reference dimension.
            getModel().deleteEntryData("propvalues");

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if(key.equals("viewgpids")){
            // View groups are limited to records of this dimension flagged isgroup "1". They are
            // shown in the standard list F7 with its own caption.
            QFilter qFilter = new QFilter("dimension","=",getDimensionId());
            qFilter.and("isgroup","=","1");
            FormShowParameter formShowParameter = event.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            formShowParameter.setCaption(ResManager.loadKDString("视图组列表", "PropertyDefinedFormPlugin_5", "epm-epbs-formplugin"));
            event.addCustomQFilter(qFilter);
        } else if (key.equals("enum")) {
            // Enum choices are limited to the current model.
            event.addCustomQFilter(new QFilter("model","=",getModelId()));
        }
    }
}
