/*
 * Keeps a bitmask of debug switches on a form and sends every other button click to a chosen app's
 * cache service. When new data is created, init reads the current switcher and sets the checkbox
 * fields isdebug_1 up to isdebug_64 from it. The save button adds up the powers of two whose
 * fields are set and stores that sum. Every other registered button passes its own key, together
 * with the app, cache type and cache key fields, to that app's clearCache call, and the returned
 * data is shown in cachevalue.
 */
package kd.epm.epbs.formplugin.tools;

import java.util.EventObject;
import java.util.stream.IntStream;

import kd.bos.form.control.Control;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.log.DebugSwitcher;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EpbsClearCacheFormPlugin extends AbstractBaseFormPlugin {

    /**
     * Seven bits map to the field suffixes 1, 2, 4 … 64; init and setDebug both loop over this
     * count, so the checkbox fields and the saved bits stay aligned.
     */
    private static int getMaxDebugSize(){
        return 7;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    protected void init(){
        DebugSwitcher debugSwitcher = DebugServiceHelper.getDebugSwitcher();
        IntStream
                .range(0,getMaxDebugSize())
                .forEach(i->{
                    // For example, i = 3 gives 8, so field isdebug_8 shows whether bit 8 is on in
                    // the switcher.
                    int value = (int)Math.pow(2,i);
                    String key = "isdebug_"+value;
                    getModel().setValue(key,debugSwitcher.isDebug_BIZ(value));
                });
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("clear", "query", "clearappcache","debug_btnsave");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("debug_btnsave".equals(key)){
            setDebug();
        }else{
            // The other registered keys (clear, query, clearappcache) all land here, and the key
            // itself tells the service which operation to run.
            opCache(key);
        }


    }


    protected void setDebug() {
        // A field counts when D.i of its value is above zero; if only isdebug_1 and isdebug_4 are
        // set, the saved sum is 1 + 4 = 5.
        int sum = IntStream.range(0, getMaxDebugSize())
                .map(e -> (int) Math.pow(2, e))
                .filter(i -> D.i(getModel().getValue("isdebug_" + i)) > 0)
                .sum();
        DebugServiceHelper.saveDebugSwitcher(sum);
        getView().showSuccessNotification(OperationMsgUtil.getSaveSucTip());
    }

    protected void opCache(String key) {
        AppTypeEnum appnum = AppTypeEnum.getEnumByAppnum((String) this.getModel().getValue("appnum"));
        String cacheType = (String)this.getModel().getValue("cachetype");
        String cacheKey = (String)this.getModel().getValue("cachekey");
        EpbsOperationResult result = AppBizServiceHelper.proxy(appnum).clearCache(key,cacheType,cacheKey);
        // On success cachevalue is always overwritten, but a notification appears only when the
        // message is not empty; on failure only the message is shown.
        if(result.isSuccess()){
            this.getModel().setValue("cachevalue",result.getData());
            if(StringUtils.isNotEmpty(result.getMsg())){
                this.getView().showSuccessNotification(result.getMsg());
            }
        }else{
            this.getView().showTipNotification(result.getMsg());
        }
    }
}
