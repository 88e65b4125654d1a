/*
 * Keeps the base-data member grid "basedataentryentity" of a relation-settings form in step with a
 * page cache, keyed by the id of the current dimension-list row from getDimListCurrentDy. After
 * the "addbasedata" dialog closes, the filled grid rows are written into that cache. Blanking a
 * value, deleting rows, or changing "basedata" or "basedatafield" removes entries from it. Closing
 * the "basedata_close" dialog loads the field combo options and caches them per row id, and
 * propertyChanged later reads them to copy the chosen field's details onto the row. Every cache
 * call needs a current dimension-list row to exist.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.model.bizmodel.er.RelationViewBaseDatasBean;

/**
 * desc: 关联设置基础页面
 */
public abstract class BizModelRelationFieldInfoFormPlugin extends RelationBaseInfoFormPlugin implements RowClickEventListener, IBizRelationFrom {

    /**
     * Registers this plugin as the grid's row-click listener, which it can be because it
     * implements RowClickEventListener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid basedataGrid = (EntryGrid) this.getControl("basedataentryentity");
        basedataGrid.addRowClickListener(this);
    }

    protected boolean isConsolidation() {
        // The answer comes from the business domain found in the model cache by
        // getBusinessdomainid, not from the form's own data.
        return this.getModelCache().getBizModelDomainById(this.getBusinessdomainid()).isConsolidation();
    }

    /**
     * Rebuilds the cached member map from the grid and stores it for the current dimension-list
     * row, replacing what was there. Rows missing from the grid therefore drop out of the cache,
     * and an empty grid stores an empty map. If two rows share a vid_bd, the later row's value
     * wins but keeps the first row's position.
     */
    public void insertBaseDatalistData() {
        DynamicObjectCollection entryEntityList = this.getModel().getDataEntity(true).getDynamicObjectCollection("basedataentryentity");
        // A LinkedHashMap keeps the cached entries in grid order.
        Map<String, RelationViewBaseDatasBean> cacheList = new LinkedHashMap<String, RelationViewBaseDatasBean>(16);

        //将表体中已填写的数据加入缓存
        for (DynamicObject dynamicObject : entryEntityList) {
            String basedataval = dynamicObject.getString("basedataval");
            // Rows with no value yet are not cached, so half-filled rows never reach the cache.
            if (StringUtils.isBlank(basedataval)) {
                continue;
            }
            String vid_bd = dynamicObject.getString("vid_bd");

            RelationViewBaseDatasBean relationViewBaseDatasBean = new RelationViewBaseDatasBean();
            relationViewBaseDatasBean.setBdVid(vid_bd);
            relationViewBaseDatasBean.setBdVflag("0");
            relationViewBaseDatasBean.setBdValue(basedataval);

            cacheList.put(vid_bd, relationViewBaseDatasBean);
        }
        DynamicObject dimListCurrentDy = this.getDimListCurrentDy();
        // The cache key is the id of the current dimension-list row, so each dimension keeps its
        // own member set.
        this.cacheBaseDataMember(this.getPageCache(), cacheList, dimListCurrentDy.getLong("id"));
        // Refreshes the grid so it shows the current model state.
        this.getView().updateView("basedataentryentity");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("basedataval".equals(name)) {
            //如果是值改为空，则删除缓存，并将组合框置空
            Object newData = e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newData)) {
                DynamicObject dimListCurrentDy = this.getDimListCurrentDy();
                // Returns at once, so none of the branches below run for a blanked value.
                this.clearBaseDataMemeberRow(dimListCurrentDy.getLong("id"));
                return;
            }
        }
        if ("type".equals(name) || "sourcedim".equals(name)) {

            // Changing "type" or "sourcedim" always shows "sourcedim" and hides "sourcedim_yw".
            this.getView().setVisible(false, new String[]{"sourcedim_yw"});
            this.getView().setVisible(true, new String[]{"sourcedim"});
        }
        if ("dimension".equals(name)) {

        }


        // A new base-data object or display field makes the chosen members invalid, so the grid
        // and its cache are wiped.
        if ("basedata".equals(name) || "basedatafield".equals(name)) {
            this.clearCacheBaseDataMember();
        }
        if ("basedatafield".equals(name)) {
            String value = (String) this.getModel().getValue("basedatafield");
            DynamicObject dy = this.getDimListCurrentDy();
            if (dy != null) {
                long fieldId = dy.getLong("id");
                // These options were cached for this row id when the "basedata_close" dialog
                // closed; the selected combo value is matched against each option's show field
                // number.
                List<FieldF7DyInfo> fieldF7DyInfoList = this.getComboxPagCache(fieldId);
                FieldF7DyInfo fieldF7DyInfo = fieldF7DyInfoList.stream().filter(q -> {
                    return q.getShowFieldNumber().equals(value);
                }).findFirst().orElse((FieldF7DyInfo) null);
                if (fieldF7DyInfo != null) {
                    DynamicObject entryRowEntity = this.getDimListCurrentDy();
                    String bdfieldnumber = fieldF7DyInfo.getFieldNumber();
                    entryRowEntity.set("bdfieldname_l", fieldF7DyInfo.getFieldName());
                    entryRowEntity.set("bdfieldnumber_l", fieldF7DyInfo.getFieldNumber());
                    entryRowEntity.set("bdiscustom_l", fieldF7DyInfo.getIsCustom());
                    entryRowEntity.set("bdobjectid_l", fieldF7DyInfo.getObjectId());
                    // Prefixes the field number by origin, for example a custom field "amount"
                    // becomes "c.amount" and a standard one becomes "z.amount".
                    entryRowEntity.set("bdshowfieldnumber_l", fieldF7DyInfo.getIsCustom() ? "c." + bdfieldnumber : "z." + bdfieldnumber);
                }
                // Called with whatever lookup result was found, including null when no option
                // matched.
                this.cacheFieldF7DyInfo(fieldF7DyInfo);
            }
        }

    }


    /**
     * Deletes every grid row and stores an empty map for the current dimension-list row, so the
     * grid and the cache agree on having no members.
     */
    private void clearCacheBaseDataMember() {
        DynamicObject dimListCurrentDy = this.getDimListCurrentDy();
        this.getModel().deleteEntryData("basedataentryentity");
        //将数据加入到页面缓存
        Map<String, RelationViewBaseDatasBean> clearMap = new LinkedHashMap<String, RelationViewBaseDatasBean>(0);
        this.cacheBaseDataMember(this.getPageCache(), clearMap, dimListCurrentDy.getLong("id"));

    }

    /**
     * Works on the grid's current row and reads its vid_bd before the setValue calls blank it,
     * because that key is needed to drop the entry from the cached map. The map is stored again
     * under the same id, and then the row's value, key, flag "0" and enable flag are reset.
     */
    private void clearBaseDataMemeberRow(Long id) {
        int index = this.getModel().getEntryCurrentRowIndex("basedataentryentity");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("basedataentryentity", index);
        String vid = dynamicObject.getString("vid_bd");
        Map<String, RelationViewBaseDatasBean> baseDataMember = this.getBaseDataMember(this.getPageCache(), id);
        baseDataMember.remove(vid);
        this.cacheBaseDataMember(this.getPageCache(), baseDataMember, id);

        this.getModel().setValue("basedataval", "", index);
        this.getModel().setValue("vid_bd", "", index);
        this.getModel().setValue("vflag_bd", "0", index);
        this.getModel().setValue("enableflag_bd", false, index);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the "delbasedata" operation is handled; its selected rows are dropped from the
        // cached member map before the grid removes them.
        if ("delbasedata".equals(operateKey)) {
            try {
                DynamicObject dimListCurrentDy = this.getDimListCurrentDy();
                long id = dimListCurrentDy.getLong("id");

                EntryGrid entryGrid = this.getControl("basedataentryentity");
                int[] selectRows = entryGrid.getSelectRows();

                Map<String, RelationViewBaseDatasBean> memberResult = this.getBaseDataMember(this.getPageCache(), id);

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("basedataentryentity");
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
                    // An enabled row cancels the whole delete and shows a 1-based row number, for
                    // example index 2 shows as row 3. The cache is then not written back.
                    if (dynamicObject.getBoolean("enableflag_bd")) {
                        this.getView()
                                .showTipNotification(String.format(ResManager.loadKDString("第%s行已经启用，不允许删除。", "BizModelRelationFieldInfoFormPlugin_1", "epm-epbs-formplugin"), selectRow + 1));
                        args.setCancel(true);
                        return;
                    }
                    String vid = dynamicObject.get("vid_bd").toString();
                    memberResult.remove(vid);
                }
                // Reached only when no selected row was enabled.
                this.cacheBaseDataMember(this.getPageCache(), memberResult, dimListCurrentDy.getLong("id"));
            } catch (Exception e) {
                // The error is only shown; the operation is not cancelled, so the grid delete
                // still proceeds.
                this.getView().showErrorNotification("BASEDATA REMOVE ERROR! " + e);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The returned map is checked only for being non-empty; the grid rows themselves are what
        // insertBaseDatalistData caches.
        if ("addbasedata".equals(actionId)) {
            try {
                Object returnDataStr = closedCallBackEvent.getReturnData();
                if (returnDataStr != null) {
                    Map<String, SelectedBaseData> returnData = (Map) returnDataStr;

                    if (!returnData.isEmpty()) {
                        this.insertBaseDatalistData();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a return value that is not a map, is reported as one
                // member-selection error.
                throw new KDBizException(ResManager.loadKDString("成员范围选取失败，请刷新后重新选择。", "BizModelRelationFormPlugin_35", "epm-epbs-formplugin"));
            }
        } else if ("basedata_close".equals(actionId)) {
            Object returnDataStr = closedCallBackEvent.getReturnData();
            if (returnDataStr != null) {
                Map<String, SelectedBaseData> returnData = (Map) returnDataStr;
                if (!returnData.isEmpty()) {
                    Set<String> keySet = returnData.keySet();
                    List<String> list = new ArrayList(keySet);
                    if (!list.isEmpty()) {
                        String objectId = list.get(0);
                        SelectedBaseData selectedBaseData = returnData.get(objectId);
                        if (selectedBaseData != null) {
                            this.getModel().setValue("basedata", selectedBaseData.getName());
                            // The options built here are also cached under the row id, so the
                            // "basedatafield" branch of propertyChanged can find them later.
                            List<FieldF7DyInfo> fieldF7DyInfoList = RelationPluginHelper.initCombo(this, selectedBaseData, "basedatafield");
                            DynamicObject dimListCurrentDy = this.getDimListCurrentDy();
                            dimListCurrentDy.set("bdobjectname_l", selectedBaseData.getName());
                            dimListCurrentDy.set("bdobjectid_l", selectedBaseData.getId());
                            this.setComboxPagCache(dimListCurrentDy.getLong("id"), fieldF7DyInfoList);
                        }
                    }
                }
            }
        }
    }


}
