package kd.epm.epbs.formplugin.tools;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class ShowVersionFormPlugin extends AbstractBaseFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the bar_ok item is handled. Other toolbar items do nothing.
        if (evt.getItemKey().equals("bar_ok")) {
            //参数校验
            boolean result = ControlValIfNullUtil.validateFail2ShowTips(getView());
            // A true result stops here, before appnum and jarkey are read.
            if(result){
                return;
            }
            String appNum = (String) getModel().getValue("appnum");
            String jarkey = (String)getModel().getValue("jarkey");
            AppTypeEnum enumByAppnum = AppTypeEnum.getEnumByAppnum(appNum);

            // The app number sent is taken back from the resolved enum; an unknown app keeps the raw field
            // text, and the service answers that the app does not exist.
            EpbsOperationResult res = AppBizServiceHelper.proxy(enumByAppnum).queryJarVersion(enumByAppnum == null ? appNum : enumByAppnum.getAppNum(),jarkey);
            if(res.isSuccess()){
                // version is only set on success. On failure the service message is shown.
                this.getView().getModel().setValue("version",res.getData());
            }else{
                this.getView().showTipNotification(res.getMsg());
            }

        }
    }
}
