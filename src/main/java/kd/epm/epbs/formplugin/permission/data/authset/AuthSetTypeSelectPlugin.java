/*
 * Lets the user pick one authorization-type setting from a combo and hand it back to the calling
 * form. Rows come from epbs_auth_bizset and are filtered by the caller's "appnum", biztype "1", an
 * optional serialized filter "qf" and the authorization type. Combo values are the lower-cased
 * numbers. OK rejects an empty choice or a number already listed in the caller's "numbers", and
 * otherwise returns the number in an EpbsOperationResult and closes.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class AuthSetTypeSelectPlugin extends AbstractFormPlugin {

    //窗口控件事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");//窗口中增加监听
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCombo();
    }
    /**
     * 查询授权类型设置
     * @return
     */
    protected DynamicObjectCollection queryData(String number) {
         String appnum = (String)getView().getFormShowParameter().getCustomParam("appnum");
        QFilter qFilter = new QFilter("appnum","=",appnum);
        qFilter.and("biztype","=","1");
        // A non-empty number narrows the query to that single setting; initCombo passes null to
        // load all of them.
        if(StringUtils.isNotEmpty(number)){
            qFilter.and("number", "=",number);
        }
        String qf = (String)getView().getFormShowParameter().getCustomParam("qf");
        if(StringUtils.isNotEmpty(qf)){
            // "qf" is a serialized QFilter from the caller, ANDed onto the base conditions.
            qFilter.and(QFilter.fromSerializedString(qf));
        }
        if(AuthTypeEnum.BIZ == getAuthType()){
            // "type" is a comma-wrapped list, so ",1,2," matches business authorization. Any type
            // other than BIZ or ADMIN adds no type condition.
            qFilter.and("type","like","%,2,%");
        }else if(getAuthType() == AuthTypeEnum.ADMIN){
            qFilter.and("type","like","%,3,%");
        }

        return QueryServiceHelper.query("epbs_auth_bizset",  "id,number,name",qFilter.toArray(),"dseq");
    }

    public AuthTypeEnum getAuthType(){
        // The "authtype" parameter must be a numeric string; Byte.parseByte throws
        // NumberFormatException for null or non-numeric text.
        return AuthTypeEnum.indexof(Byte.parseByte((String)getView().getFormShowParameter().getCustomParam("authtype")));
    }

    /**
     * 初始化combo模型数据
     */
    private void initCombo() {
        ComboEdit comboEdit  = this.getControl("combofield");
        List<ComboItem> collect = queryData(null).stream().map(e -> new ComboItem(new LocaleString(e.getString("name"))
                , e.getString("number").toLowerCase(Locale.ENGLISH))).collect(Collectors.toList());
        comboEdit.setComboItems(collect);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey(); //获取key
        if ("btnok".equals(key)) {
            String combofield = (String)this.getModel().getValue("combofield");
            if(StringUtils.isEmpty(combofield)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择授权类型设置。", "AuthSetTypeSelectPlugin_2", "epm-epbs-formplugin", new Object[0]));
            }else{
                Collection<String> numbers = (Collection<String>)getView().getFormShowParameter().getCustomParam("numbers");
                // For the message, the query runs again and the display name is found by
                // case-insensitive number match.
                if(numbers.contains(combofield)){
                    this.getView().showTipNotification(ResManager.loadKDString("“%s”已存在，无需重新引入。", "AuthSetTypeSelectPlugin_1", "epm-epbs-formplugin", new Object[]{queryData(null).stream().filter(d -> d.getString("number").equalsIgnoreCase(combofield)).findFirst().get().getString("name")}));
                } else {
                    EpbsOperationResult res = new EpbsOperationResult();
                    // The chosen lower-case number is the only data returned to the parent.
                    res.setData(combofield);
                    this.getView().returnDataToParent(res);
                    this.getView().close();
                }
            }
        }
    }
}
