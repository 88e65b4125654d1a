/*
 * Drives a list of property definitions limited to one dimension. The list is opened with the
 * custom parameters model and dimension, and optionally jumpType, bizModel, domainId and viewId.
 * setFilter narrows the rows by these parameters, and packageData fills the bizmodel.name column.
 * New, modify and delete are intercepted in beforeDoOperation, and clicking a number link opens
 * the epbs_propertydefined bill as a modal. Both open paths pass the list's parameters on and
 * register the refresh close callback, which closedCallBack turns into a list refresh. The delete
 * and link checks read each property's scope from EpbsPropCacheHelper, keyed by getModelId and the
 * dimension parameter.
 */
package kd.epm.epbs.formplugin.model.prop;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.JumpTypeEnum;
import kd.epm.epbs.common.enums.model.PropScopeEnum;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * description: 属性定义插件
 *
 */
public class PropertyDefinedListPlugin extends AbstractBaseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // Runs for each cell, but only the bizmodel.name column is rewritten. It falls back from
        // the business model name to the business domain name, then to the localized placeholder
        // text, so rows tied to a domain rather than a model still show an owner.
        DynamicObject dyObject = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        if (("bizmodel.name".equals(column.getFieldKey()))) {
            DynamicObject bizmodel = dyObject.getDynamicObject("bizmodel");
            if (bizmodel != null) {
                e.setFormatValue(bizmodel.getString("name"));
            } else {
                DynamicObject businessdomain = dyObject.getDynamicObject("businessdomain");
                if (businessdomain != null) {
                    e.setFormatValue(businessdomain.getString("name"));
                } else {
                    e.setFormatValue(ResManager.loadKDString("无", "RelationTypeEnum_4", "epm-epbs-common"));
                }
            }

        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object dimension = formShowParameter.getCustomParam("dimension");
        // Every query is limited to one dimension, so a missing dimension parameter aborts the
        // filter with an exception.
        if (dimension == null) {
            throw new KDBizException("dimension is null");
        }
        QFilter qFilter = new QFilter("dimension", "=", dimension);
        Object bizmodel = formShowParameter.getCustomParam("bizModel");
        String jumpType = (String) formShowParameter.getCustomParam("jumpType");
        // Without a jumpType only the dimension limits the rows. With BIZ_MODEL the rows are the
        // common properties plus those of the bizModel parameter; with BUSS_DOMAIN they are the
        // common properties plus those of the domainId domain. For example, BIZ_MODEL with
        // bizModel 7 gives dimension = d AND (scope = common OR bizmodel = 7), and an unknown
        // jumpType adds nothing.
        if (!StringUtils.isEmpty(jumpType)) {
            if (JumpTypeEnum.BIZ_MODEL.getValue().equals(jumpType)) {
                qFilter.and(new QFilter("scope", "=", PropScopeEnum.COMMOM.getValue())
                        .or(new QFilter("bizmodel", "=", bizmodel)));
            } else if (JumpTypeEnum.BUSS_DOMAIN.getValue().equals(jumpType)) {
                Long domainId = (Long) formShowParameter.getCustomParam("domainId");
                qFilter.and(new QFilter("scope", "=", PropScopeEnum.COMMOM.getValue())
                        .or(new QFilter("businessdomain", "=", domainId)));
            }
        }
        e.addCustomQFilter(qFilter);
    }

    @Override
    public long getModelId() {
        // The list must be opened with a model parameter holding a long; the delete and link
        // checks pair it with the dimension to pick the property cache.
        return (long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        String operateKey = formOperate.getOperateKey();
        // The standard new operation is cancelled and replaced by a modal epbs_propertydefined
        // bill in add mode. The bill inherits the list's view, dimension and jump context, and its
        // refresh callback reloads the list when it closes.
        if ("new".equals(operateKey)) {
            args.setCancel(true);
            //新增时携带自定义参数
            BillShowParameter billShowParameter = new BillShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            billShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_propertydefined"));
            billShowParameter.setCustomParam("viewId", formShowParameter.getCustomParam("viewId"));
            billShowParameter.setCustomParam("dimension", formShowParameter.getCustomParam("dimension"));
            billShowParameter.setCustomParam("jumpType", formShowParameter.getCustomParam("jumpType"));
            billShowParameter.setCustomParam("bizModel", formShowParameter.getCustomParam("bizModel"));
            billShowParameter.setCustomParam("domainId", formShowParameter.getCustomParam("domainId"));
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            billShowParameter.setStatus(OperationStatus.ADDNEW);

            this.getView().showForm(billShowParameter);
        } else if ("modify".equals(operateKey)) {
            // Modify is suppressed entirely; the number hyperlink is the path that opens a row for
            // editing.
            args.setCancel(true);
        } else if ("delete".equals(operateKey)) {
            // Checks every selected id against the property cache and cancels on the first one
            // that fails, showing one tip. Without a jumpType, a private property may be deleted
            // only when it is in canRemoveList; with any jumpType, a common property blocks the
            // delete.
            try {
                ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
                List<Long> ids = new ArrayList<>(16);
                for (ListSelectedRow listSelectedRow : (List<ListSelectedRow>) listSelectedRowCollection) {
                    ids.add((long) listSelectedRow.getPrimaryKeyValue());
                }
                List<Long> canRemoveList = new ArrayList<>(16);

                // canRemoveList collects the selected ids whose scope is private and whose
                // viewgpids.name is empty.
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(getMetaDataEntity(getView(), "epbs_propertydefined"), "id,scope,viewgpids.name", qFilter.toArray());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long id = dynamicObject.getLong("id");
                    String gpIds = dynamicObject.getString("viewgpids.name");
                    String scope = dynamicObject.getString("scope");
                    if (PropScopeEnum.PRIVATE.getValue().equals(scope) && StringUtils.isEmpty(gpIds)) {
                        canRemoveList.add(id);
                    }
                }

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long dimension = (Long) formShowParameter.getCustomParam("dimension");
                // For example, with no jumpType and ids [5, 8], where 8 is private but has a view
                // group name, 5 passes and 8 shows the private-property tip and cancels. With a
                // jumpType and 5 common, the loop stops at 5 with the common-property tip.
                for (Long id : ids) {
                    PropBean prop = EpbsPropCacheHelper.get(getModelId(), dimension).getProp(id);

                    String jumpType = (String) formShowParameter.getCustomParam("jumpType");

                    if (StringUtils.isEmpty(jumpType)) {
                        if (PropScopeEnum.PRIVATE == prop.getPropScope()) {
                            if (!canRemoveList.contains(id)) {
                                this.getView().showTipNotification(ResManager.loadKDString("选中行含有私有属性无法删除。",
                                        "PropertyDefinedListPlugin_2", "epm-epbs-formplugin"));
                                args.setCancel(true);
                                return;
                            }
                        }
                    } else {
                        if (PropScopeEnum.COMMOM == prop.getPropScope()) {
                            this.getView().showTipNotification(ResManager.loadKDString("选中行含有公有属性无法删除。",
                                    "PropertyDefinedListPlugin_3", "epm-epbs-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception thrown during the check surfaces as a KDBizException naming this
                // step; the cancel paths return normally before this point.
                throw new KDBizException("beforeDoOperation.delete=" + e);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the number column is intercepted. The default open is cancelled and the bill is
        // opened as a modal with the row's primary key, passing on the view and jump context.
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            try {
                ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
                Object pkId = currentRow.getPrimaryKeyValue();

                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(pkId);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();

                billShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_propertydefined"));

                billShowParameter.setCustomParam("viewId", formShowParameter.getCustomParam("viewId"));
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setCustomParam("jumpType", formShowParameter.getCustomParam("jumpType"));
                billShowParameter.setCustomParam("bizModel", formShowParameter.getCustomParam("bizModel"));
                billShowParameter.setCustomParam("domainId", formShowParameter.getCustomParam("domainId"));
                billShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
                // Tells the bill whether the property is common when no jumpType is set, or
                // private when one is (see getScopeType).
                boolean shouldSetEditStatus = getScopeType(formShowParameter, (Long) pkId);
                billShowParameter.setCustomParam("shouldSetEditStatus", shouldSetEditStatus);
                String jumpType = (String) formShowParameter.getCustomParam("jumpType");
                Long dimension = (Long) formShowParameter.getCustomParam("dimension");
                EpbsPropCache propCache = EpbsPropCacheHelper.get(getModelId(),dimension);
                PropBean prop = propCache.getProp((long)pkId);
                // A common property reached through a jump opens read-only, and every other case
                // opens in edit mode. This test checks jumpType for null only, so an empty string
                // counts as a jump here, whereas getScopeType treats an empty string as no jump.
                if (jumpType != null && PropScopeEnum.COMMOM == prop.getPropScope()) {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                } else {
                    billShowParameter.setStatus(OperationStatus.EDIT);
                }
                this.getView().showForm(billShowParameter);
            } catch (Exception e) {
                throw new KDBizException("billListHyperLinkClick.error=" + e);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation leaves the list and its selection untouched; a null result is handled
        // like a success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a delete, the selection is cleared before the refresh so that removed rows do not
        // stay selected.
        if ("delete".equals(operateKey)) {
            ListView listView = (ListView) this.getView();
            listView.clearSelection();
            listView.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // refresh is the action id registered by both bill-opening paths, so closing either bill
        // re-runs the list's refresh operation.
        if (actionId.equals("refresh")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 作用：根据跳转类型判断属性是公有属性还是私有属性
     * 无跳转类型时判断是否公有属性，有跳转类型时判断是否私有属性
     */
    public boolean getScopeType(FormShowParameter formShowParameter, Long pkId) {

        String jumpType = (String) formShowParameter.getCustomParam("jumpType");
        Long dimension = (Long) formShowParameter.getCustomParam("dimension");
        // This is the same cache lookup used by the delete and link checks. The meaning of the
        // result flips with jumpType: a private property gives false without a jump and true with
        // one.
        EpbsPropCache propCache = EpbsPropCacheHelper.get(getModelId(),dimension);
        PropBean prop = propCache.getProp(pkId);
        if (StringUtils.isEmpty(jumpType)) {

            return PropScopeEnum.COMMOM == prop.getPropScope();
        } else {

            return PropScopeEnum.PRIVATE == prop.getPropScope();
        }

    }
}
