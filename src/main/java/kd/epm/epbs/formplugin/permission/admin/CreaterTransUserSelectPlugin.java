/*
 * Runs a modal picker that moves a model's creator permission from the current creator to another
 * user. The opener supplies custom params: "creator" (a Base64-serialized user object), "ids" (the
 * allowed target users), "modelId" and "adminType". registerListener hooks the target-user F7 and
 * the confirm button. afterCreateNewData writes the creator's name into the label. A click on the
 * button opens a Yes/No confirm whose text comes from ModelAdminAssignHelper.getName2FormIdName,
 * and a Yes there returns the chosen user id to the parent.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 创建人权限转移到
 */
public class CreaterTransUserSelectPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the basedata field that holds the target user; it is used both to filter the F7 list
     * and to read the chosen user from the model.
     */
    private static final String TARUSER ="taruser";//目标user
    private static final String BTN_SURE="sure";//确认按钮
    private static final Log log = LogFactory.getLog(CreaterTransUserSelectPlugin.class);



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooking the F7 here is what lets beforeF7Select narrow the user list; the click listener
        // lets click see the confirm button.
        BasedataEdit basedataEdit =  this.getView().getControl(TARUSER);
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_SURE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label labelap = this.getControl("labelap");
        // When the param is empty or missing, the label keeps its designed text.
        String createrStr = (String) this.getView().getFormShowParameter().getCustomParam("creator");
        if(StringUtils.isNotEmpty(createrStr)){
            //反序列申请人
            DynamicObject creater = (DynamicObject) SerializationUtils.deSerializeFromBase64(createrStr);
            String userName  = creater.getString("name");
            labelap.setText(ResManager.loadResFormat("%1$s为体系创建人 ，将该体系创建人权限转移至：", "CreaterTransUserSelectPlugin_1", "epm-epbs-formplugin",new Object[]{userName}));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        //目标用户过滤-体系创建人选择项
        if (TARUSER.equals(name)){
            // The param is a comma-separated id list, so "101,205" becomes the longs [101, 205]
            // through IDUtils.toLong, and the F7 then lists only those users.
            String idsStr = (String) this.getView().getFormShowParameter().getCustomParam("ids");
            QFilter qf = new QFilter("id", "in",Arrays.stream(idsStr.split(",")).map(IDUtils::toLong).collect(Collectors.toList()));
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            param.setHasRight(true);
            param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
    }

    /**
     * Maps the "adminType" param string to its enum; its form id picks the entity that the model
     * id is looked up in.
     */
    public BizAdminTypeEnum getAdminType() {
        return BizAdminTypeEnum.getByType((String) this.getView().getFormShowParameter().getCustomParam("adminType"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //确认
        if (key.equals("sure")){
            String createrStr = (String) this.getView().getFormShowParameter().getCustomParam("creator");
            // Stays empty when no creator param is given, so the confirm message then shows a
            // blank source user.
            String userName = "";
            if(StringUtils.isNotEmpty(createrStr)){
                //反序列申请人
                DynamicObject creater = (DynamicObject) SerializationUtils.deSerializeFromBase64(createrStr);
                userName  = creater.getString("name");
            }
            //获取选择的用户
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(TARUSER);
            // With no target chosen, the method stops here with a tip and no confirm dialog is
            // shown.
            if (dynamicObject == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要转移权限的目标用户。", "CreaterTransUserSelectPlugin_2", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            String tarName = dynamicObject.getString("name");
            // pair.p1 is the record name and pair.p2 is the entity display name, so the message
            // gets entity first, then record, then source user, then target user.
            Pair<String, String> pair = ModelAdminAssignHelper.getName2FormIdName(getAdminType().getFormId(), getModelId());
            //弹窗选择确认
            this.getView().showConfirm(ResManager.loadResFormat("是否将“%1$s”名称为“%2$s”的创建人权限由：%3$s 转交给：%4$s？", "CreaterTransUserSelectPlugin_3", "epm-epbs-formplugin", new Object[]{pair.p2, pair.p1, userName, tarName}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("transfer", this));
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        String callBackId = messageBoxClosedEvent.getCallBackId();
        //确认
        if ("transfer".equals(callBackId)) {
            // Only a Yes answer returns a value; any other answer leaves the form open and
            // unchanged.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The field is read again here instead of reusing the value from click, so
                // whatever user is selected when Yes is pressed is the one returned.
                DynamicObject users = (DynamicObject) this.getModel().getValue(TARUSER);

                // The parent gets the user id as a long through its close callback, and closing
                // this view comes after the data is handed back.
                this.getView().returnDataToParent(users.getLong("id"));
                this.getView().close();
            }
        }
    }
    /**
     * Reads the "modelId" param through D.l; click uses it with the admin type's form id to look
     * up the record name.
     */
    public Long getModelId(){
        return D.l(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }
}
