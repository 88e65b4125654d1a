/*
 * Abstract report that lists which references exist for a chosen set of dimension members. When
 * opened with model, dimension, view and member ids, it fills those fields and drops members the
 * user may not manage or that are no longer cached. It then runs a search at once. Selected member
 * ids live in the page cache as JSON, while the "member" field only shows their names. Both
 * afterCreateNewData and the member picker callback write that cache, and search reads it. search
 * validates the input, asks MemberRefHelper for references and fills at most 10000 rows of
 * "entryentity". Subclasses supply the member picker parameter.
 */
package kd.epm.epbs.formplugin.model.member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * @Description  成员引用报告
 */
public abstract class MemberRefReportFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener{

    /**
     * Page cache key for the selected member ids as a JSON array; this is the only source of ids
     * for search and for preselection in the picker.
     */
    protected static final String MEMBER_CACHE = "member_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The dimension and view pickers get filters in beforeF7Select, whereas the member field
        // opens its own picker on click.
        BasedataEdit dimension = this.getControl("dimension");
        dimension.addBeforeF7SelectListener(this);

        BasedataEdit view = this.getControl("view");
        view.addBeforeF7SelectListener(this);

        this.addClickListeners("member");
    }

    @Override
    protected ModelF7ParamContext getModelF7Param() {
        // The base model picker context is pointed at the permission form from getModelPermForm,
        // with setOnlyManager(false).
        ModelF7ParamContext context = (ModelF7ParamContext) super.getModelF7Param();
        context.setEntityNumber(getModelPermForm());
        context.setOnlyManager(false);
        return context;
    }

    /**
     * 体系权限表单
     */
    protected  String getModelPermForm(){
        // Default permission form for the model picker; subclasses may override it.
        return "epbs_dimension_manager";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        try {
            if ("dimension".equals(name)) {
                Long modelId = (Long) this.getModel().getValue("model_id");
                if (modelId.longValue() == 0L) {
                    beforeF7SelectEvent.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "MemberRefReportFormPlugin_6", "epm-epbs-formplugin"));
                }
                beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", modelId));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().setOrderBy("dseq");
            }else if ("view".equals(name)) {
                Long dimensionId = (Long) this.getModel().getValue("dimension_id");
                if (dimensionId.longValue() == 0L) {
                    beforeF7SelectEvent.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("请选择维度。", "MemberRefReportFormPlugin_5", "epm-epbs-formplugin"));
                }
                beforeF7SelectEvent.addCustomQFilter(new QFilter("dimension", "=", dimensionId).and("isgroup", "=", false));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().setOrderBy("createtime");
            }

        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId =  (Long)formShowParameter.getCustomParam("modelId");
        Long dimensionId = (Long) formShowParameter.getCustomParam("dimensionId");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension",dimensionId);
        setDefaultView((Long) formShowParameter.getCustomParam("viewId"));

        //构造成员
        List<Long> memberIds = (List<Long>) formShowParameter.getCustomParam("memberIds");
        // Example: for ids [1,2,3], if the permission check keeps [1,3] and member 3 is missing
        // from the cache, only [1] is cached and the field shows member 1's name.
        if (CollectionUtils.isNotEmpty(memberIds)) {
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
            List<Long> filteredIds = new ArrayList<>(memberIds.size());
            List<String> memberNames = new ArrayList<>(memberIds.size());
            // queryPermEntityIds may show one tip naming the members the user cannot manage.
            for (Long memberId : queryPermEntityIds(memberIds)) {
                MemberBean member = memberCache.getMember(memberId);
                if (member != null) {
                    filteredIds.add(memberId);
                    memberNames.add(member.getNameString());
                }
            }
            // The ids are cached before the field is set because search reads only the cache. If
            // no member survives, the cache holds an empty list and search reports that no member
            // is selected.
            cacheMember(filteredIds);
            this.getModel().setValue("member", String.join(",", memberNames));
            search();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("model".equals(name)) {  //变更体系,默认设置维度
            setDefaultDimension();
        }else if ("dimension".equals(name)) { //变更维度,需要重置视图字段
            setDefaultView(null);
        } else if ("view".equals(name)) {
            this.getModel().setValue("member", null);
        }else if ("member".equals(name)) {
            if (newValue == null) {
                // Cached ids are dropped only when the field becomes null; names written by code
                // leave the cache in place.
                this.getPageCache().remove(MEMBER_CACHE);
            }
        }
    }

    protected void setDefaultDimension() {
        // The dimension becomes null when the model id is zero or the model has no dimensions.
        // Otherwise the first value in the dimension map's iteration order is taken.
        long modelId = getModelId();
        Long dimensionId = null;
        if (modelId != 0L) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            Collection<DimensionBean> dimensionBeans = modelCache.getDimensionMap().values();
            DimensionBean dimensionBean = dimensionBeans.stream().findFirst().orElse(null);
            if (dimensionBean != null) {
                dimensionId = dimensionBean.getId();
            }
        }
        setValue("dimension", dimensionId);
    }

    protected void setDefaultView(Long viewId) {
        // The view is cleared when the model or dimension id is zero. Otherwise the field's
        // visibility follows the dimension type's isShowView.
        long modelId = getModelId();
        if (modelId != 0L) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            long dimensionId = getModel().getDataEntity().getLong("dimension_id");
            if (dimensionId != 0L) {
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
                if (IDUtils.isNull(viewId)) {
                    ViewBean defaultView = modelCache.getDefaultView(dimensionId);
                    if (defaultView != null) {
                        viewId = defaultView.getId();
                    }
                }
                getView().setVisible(dimType.isShowView(), "view");
            }else{
                viewId = null;
            }
       }else{
            viewId = null;
        }
        setValue("view", viewId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        try {
            if (key.equals("member")) {
                MemberF7Parameter memberF7Parameter = getMemberF7Parameter();
                memberF7Parameter.setVerifyPermission(false);
                memberF7Parameter.setVerifyManagerPermission(true);
                List<Long> memberIds = getMemberIdsFromCache();
                memberF7Parameter.setSelectIds(new LinkedHashSet(memberIds));
                long viewId = getModel().getDataEntity().getLong("view_id");
                if (viewId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择视图。", "MemberRefReportFormPlugin_4", "epm-epbs-formplugin"));
                }
                memberF7Parameter.setViewId(viewId);
                NewF7Utils.openF7(getView(), memberF7Parameter, new CloseCallBack(this, "member_select"));
            }
        }catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Subclasses build the base picker parameter; click then sets the permission flags, the
     * preselected ids and the view on it.
     */
    protected abstract MemberF7Parameter getMemberF7Parameter();


    /**
     * 弹窗返回数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("member_select".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                MultiF7Result f7Result = (MultiF7Result) returnData;
                List<EpbsSelectedMember> selectedMemberList = f7Result.getSelectedMemberList();
                List<Long> memberIds = new ArrayList<>(selectedMemberList.size());
                List<String> memberNames = new ArrayList<>(selectedMemberList.size());
                selectedMemberList.forEach(o -> {
                    memberIds.add(o.getId());
                    memberNames.add(o.getName());
                });
                cacheMember(memberIds);
                this.getModel().setValue("member", String.join(",", memberNames));
            }
        }
    }

    protected void cacheMember(List<Long> memberIds) {
        // Each call overwrites the previous selection rather than adding to it.
        this.getPageCache().put(MEMBER_CACHE, JSONUtils.toString(memberIds));
    }

    protected List<Long> getMemberIdsFromCache() {
        // With no cached entry, an empty list is returned.
        String str = this.getPageCache().get(MEMBER_CACHE);
        if (str != null) {
            return JSONUtils.parseArray(str, Long.class);
        }
        return new ArrayList<>(10);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            // Only "bar_search" starts a search; other toolbar items fall through to the base
            // class.
            if ("bar_search".equals(itemKey)) {
                search();
            }
        }catch(KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private Collection<Long> queryPermEntityIds(Collection<Long> memberIds) {
        // The ids come from DimMemManagerPermHelper.getIds for the current model and the dimension
        // field. Only a smaller result counts as denial. Then the input is filtered in order and
        // one tip lists the denied names, separated by ";". Example: for input [5,6,7] with [5,7]
        // allowed, [5,7] is returned and the tip names member 6. Denied ids missing from the cache
        // are dropped without being named.
        Long dimId = IDUtils.toLong2(this.getModel().getValue("dimension"));
        Collection<Long> memIds=    DimMemManagerPermHelper.getIds(getModelId(), dimId,memberIds);
        if(memberIds.size() > memIds.size()){
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dimId);
            StringJoiner sj=new StringJoiner(";");
            memberIds= memberIds.stream().filter(e ->{
                if(!memIds.contains(e)){
                    MemberBean member = epbsMemberCache.getMember(e);
                    if (member != null) {
                        sj.add(member.getNameString());
                    }
                    return false;
                }else{
                    return true;
                }
            }).collect(Collectors.toList());
            this.getView().showTipNotification(ResManager.loadKDString("维度成员编码：“%s”没有权限。", "MemberRefReportFormPlugin_7", "epm-epbs-formplugin",
                    sj.toString()));
        }

        return memberIds;
    }


    protected void search(){
        // The grid is cleared first, so any failed check below leaves it empty. Checks run in
        // order: at least one and at most 50000 member ids, then a model, then a dimension. Each
        // failure becomes a tip through the catch at the end.
        try {
            this.getModel().deleteEntryData("entryentity");
            List<Long> memberIds = getMemberIdsFromCache();
            if (CollectionUtils.isEmpty(memberIds)) {
                throw new KDBizException(ResManager.loadKDString("请选择成员。", "MemberRefReportFormPlugin_1", "epm-epbs-formplugin"));
            }
            if (memberIds.size() > 50000) {
                throw new KDBizException(ResManager.loadKDString("最多允许查询50000个成员。", "MemberRefReportFormPlugin_3", "epm-epbs-formplugin"));
            }

            long modelId = getModelId();
            if (modelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "MemberRefReportFormPlugin_6", "epm-epbs-formplugin"));
            }

            long dimensionId = this.getModel().getDataEntity().getLong("dimension_id");
            if (dimensionId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择维度。", "MemberRefReportFormPlugin_5", "epm-epbs-formplugin"));
            }
            MemberRefHelper memberRefHelper = MemberRefHelper.getInstance(modelId, dimensionId);
            // setQueryAll(true) is set on the helper before hasRef is called.
            memberRefHelper.setQueryAll(true);
            MemberRefResult memberRefResult = memberRefHelper.hasRef(memberIds);

            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            if (CollectionUtils.isNotEmpty(hasRefList)) {
                EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);

                //过滤掉成员都不存在了
                hasRefList = hasRefList.stream().filter(o -> memberCache.getMember(o.getMemberId()) != null).collect(Collectors.toList());
                if (hasRefList.isEmpty()) {
                    return;
                }
                // Example: 12000 references are cut to the first 10000, and the rest are not
                // shown.
                if (hasRefList.size() > 10000 ){
                    hasRefList = hasRefList.subList(0, 10000);
                }
                // All rows are created in one batch and filled inside beginInit and endInit, then
                // the grid is redrawn once with updateView.
                getModel().beginInit();
                getModel().batchCreateNewEntryRow("entryentity", hasRefList.size());
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < hasRefList.size(); i++) {
                    RefBean refBean = hasRefList.get(i);
                    // Row i is filled from reference i, so the row count always equals the size of
                    // the trimmed list.
                    DynamicObject dynamicObject = entryEntity.get(i);
                    MemberBean member = memberCache.getMember(refBean.getMemberId());
                    if (member != null) {
                        dynamicObject.set("id", refBean.getMemberId());
                        dynamicObject.set("number", member.getNumber());
                        dynamicObject.set("name", member.getNameString());
                        dynamicObject.set("detail", refBean.getBizMsg());
                    }
                }
                getModel().endInit();
                getView().updateView("entryentity");
            } else {
                // This tip is shown only when hasRef reports no references at all, not when the
                // references were dropped by the cache filter.
                this.getView().showTipNotification(ResManager.loadKDString("所选成员没有被引用。", "MemberRefReportFormPlugin_2", "epm-epbs-formplugin"));
            }

        }catch(KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

}
