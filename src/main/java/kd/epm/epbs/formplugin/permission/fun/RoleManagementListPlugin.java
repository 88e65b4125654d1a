/*
 * Manages the role list page: on open it runs the model-admin check and puts display parameters on
 * the form, and after list operations it writes one operation-log entry per selected role.
 * getlogMessageMap turns the list's current selection into a map from role id to its number and
 * name by querying perm_role. For delete, that map is taken in beforeDoOperation and kept in
 * logMessageMap, so the numbers are still known once the rows are removed. For enable and disable
 * the map is queried again after the operation, and each role is logged as a success or a failure
 * by checking whether its id is among the validation result's error primary keys. Enable and
 * disable also pass the successful roles to RoleStatusChangeHandler, with the flag true for enable
 * and false for disable.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.funperm.RoleStatusChangeHandler;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 角色管理列表页面
 */
public class RoleManagementListPlugin extends AbstractBaseListPlugin implements CommonPermService {
    /**
     * Only used to record exceptions thrown while building the role map for copy and delete.
     */
    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(RoleManagementListPlugin.class);
    /**
     * Keys under which preOpenForm stores the form ids of the left and right assignment pages.
     */
    private static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";
    private static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";
    /**
     * preOpenForm sets each of these flag keys to the string "true".
     */
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The admin check runs before any custom parameters are placed on the form.
        validateModelAdmin(e);

        initFormShowParameter(e);

        //左右两种分配方式所用的页面
        e.getFormShowParameter().setCustomParam(PERLEFTFORMID, "epbs_perm_roleorguser");
        e.getFormShowParameter().setCustomParam(PERRIGHTORMID, "epbs_perm_roleuserorg");
        // The flags are stored as the string form of Boolean.TRUE, not as Boolean objects.
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, Boolean.TRUE.toString());
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, Boolean.TRUE.toString());
        // The base preOpenForm is called last, so it runs after all custom parameters have been
        // added.
        super.preOpenForm(e);
    }

    /**
     * Snapshot of the selected roles, filled only in beforeDoOperation for a Delete and read in
     * afterDoOperation for "delete". It stays null if that query failed, and then no delete
     * entries are logged. It is never cleared, so a later delete replaces it.
     */
    private Map<String, Pair<String/*number*/,String /*name*/>> logMessageMap = null;

    /**
     * Collects the primary keys of the rows selected in billlistap and queries perm_role for their
     * id, name and number. Keys are the id as a string, so callers compare using toString.
     * Example: selecting roles 101 and 102 gives {"101" -> (number, name), "102" -> (number,
     * name)}. Selected ids that have no perm_role row are left out of the map.
     */
    private HashMap<String,Pair<String/*number*/,String /*name*/>> getlogMessageMap(){
        List selectIdList= new ArrayList();
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObjectCollection dys = QueryServiceHelper.query("perm_role",
                "id,name,number",
                new QFilter[]{
                        new QFilter("id", "in",selectIdList)
                }
        );
        HashMap<String,Pair<String/*number*/,String /*name*/>> map = new HashMap<>();
        for (DynamicObject dynamicObject : dys) {
            Pair<String,String> pair =
                    Pair.onePair(
                            dynamicObject.getString("number"),
                            dynamicObject.getString("name"));
            map.put(dynamicObject.getString("id"),pair);
        }
        return map;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            try {
                // The snapshot is taken before the delete runs. Any exception is logged and
                // swallowed, so the delete still goes ahead.
                logMessageMap = getlogMessageMap();
            }catch (Exception e){
                logger.error(e);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Collects the (number, name) pairs of roles enabled or disabled without error, which are
        // handed to RoleStatusChangeHandler.
        Set<Pair<String,String>> successIds = Sets.newHashSetWithExpectedSize(16);
        // Copy logs one success entry per selected role number and does not check error ids.
        if ("copy".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String,Pair<String/*number*/,String /*name*/>> map = null;
            try {
                map = getlogMessageMap();
                for (Iterator<Map.Entry<String, Pair<String/*number*/, String/*name*/>>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    Pair<String, String> value = iterator.next().getValue();
                    String number=value.p1;
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                            OperationTypeEnum.COPY, OperationMsgUtil.getCopySucWithNumber(number));
                }
            }catch (Exception e){
                logger.error(e);
            }

        }
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList();
            List selectIds = new ArrayList();
            // Error keys are turned into strings so they can be matched against the string keys of
            // the map.
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for(Iterator<Object> iterator = errorPkIds.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            // Uses the snapshot from before the delete, because the deleted rows can no longer be
            // queried.
            if (logMessageMap!=null) {
                for (Iterator<Map.Entry<String,Pair<String/*number*/,String /*name*/>>> it = logMessageMap.entrySet().iterator(); it.hasNext();) {
                    selectIds.add(it.next().getKey());
                }
                for(Object selectId:selectIds){
                    // Example: with snapshot keys "101" and "102" and error ids {102}, role 101
                    // gets a delete-success entry and role 102 gets a delete-failure entry.
                    String number = logMessageMap.get(selectId.toString()).p1;
                    if(!errIds.contains(selectId.toString())){
                        OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                                OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(number));
                    }else{
                        OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                                OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteFailWithNumber(number));
                    }
                }
            }
        }
        if ("enable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList(16);
            List selectIds = new ArrayList(16);
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for(Iterator<Object>  iterator = errorPkIds.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            // Enable queries the selection again after the operation, since the rows still exist.
            // Unlike copy and delete, an exception here is not caught.
            HashMap<String,Pair<String/*number*/,String /*name*/>> map = getlogMessageMap();
            for (Iterator<Map.Entry<String, Pair<String/*number*/, String /*name*/>>> it = map
                    .entrySet().iterator(); it.hasNext();) {
                selectIds.add(it.next().getKey());
            }
            for(Object selectId:selectIds){
                String number = map.get(selectId.toString()).p1;
                String name =  map.get(selectId.toString()).p2;
                if(!errIds.contains(selectId.toString())){
                    // Only roles with no validation error are passed on as status changes.
                    successIds.add(map.get(selectId.toString()));
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                            OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber(number));
                }else{
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                            OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableFailWithNumber(number));
                }
            }
            // true marks the logged roles as enabled.
            RoleStatusChangeHandler.logHandler(getView().getFormShowParameter().getAppId(),successIds,true);
        }
        if ("disable".equals(afterDoOperationEventArgs.getOperateKey())) {
            List errIds = new ArrayList(16);
            List selectIds = new ArrayList(16);
            HashSet<Object> errorPkIds = afterDoOperationEventArgs.getOperationResult().getValidateResult().getErrorPkIds();
            for(Iterator<Object>  iterator = errorPkIds.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                errIds.add(next.toString());
            }
            HashMap<String,Pair<String/*number*/,String /*name*/>> map = getlogMessageMap();
            for (Iterator<Map.Entry<String,Pair<String/*number*/,String /*name*/>>> it = map.entrySet().iterator(); it.hasNext();) {
                selectIds.add(it.next().getKey());
            }
            for(Object selectId:selectIds){
                // The number is typed as Object here and converted with toString when the message
                // is built.
                Object number = map.get(selectId.toString()).p1;
                if(!errIds.contains(selectId.toString())){
                    successIds.add(map.get(selectId.toString()));
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                            OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber(number.toString()));
                }else{
                    OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                            OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableFailWithNumber(number.toString()));
                }
            }
            // false marks the logged roles as disabled.
            RoleStatusChangeHandler.logHandler(getView().getFormShowParameter().getAppId(),successIds,false);
        }
        // Export writes one entry per selected role. Each entry uses a multilingual message with
        // key RoleManagementListPlugin_9 in epm-epbs-formplugin, which puts the role number in
        // quotes.
        if ("exportlist".equals(afterDoOperationEventArgs.getOperateKey())) {
            HashMap<String,Pair<String/*number*/,String /*name*/>> map = getlogMessageMap();
            for (Iterator<Map.Entry<String, Pair<String/*number*/, String /*name*/>>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Pair<String, String> value = iterator.next().getValue();
                String number=value.p1;
                String name = value.p2;
                OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                        OperationTypeEnum.EXPORT, new MultiLangEnumBridge("“%s”引出数据成功。"
                        ,"RoleManagementListPlugin_9","epm-epbs-formplugin",new Object[]{number})
                );
            }
        }
        // Import writes a single generic success entry, whatever rows were imported.
        if ("importdata".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationLogUtil.writeLog(((ListView) this.getView()).getBillFormId(),
                    OperationTypeEnum.IMPORT, OperationMsgUtil.getSucStatus());
        }
    }

}
