/*
 * Base plugin for a page that opens an F7 picker on behalf of a parent form and relays the picked
 * members back to it. The subclass's openF7 opens the picker, using either the page's custom
 * parameters at creation or the data of a paramClickKey message. The picker's close callback
 * encodes the source type, base data number and callback key in its action id. closedCallBack
 * decodes these, turns the returned selection into JSON, and sends it to the parent form as a
 * message keyed by the callback key.
 */
package kd.epm.epbs.formplugin.common.reportform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 抽象应用联查按钮插件
 *
 */
public abstract class AbstractSkipAppClickPlugin extends AbstractFormPlugin implements InetConsumerService, IPluginProviderService {


    public static final String VALUES_KEY = "key_values";
    public static final String NUMBER_KEY = "key_number";
    protected static final String CLOSEDCALLBACK_KEY_REFFIX = "closedCallBack$";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initAfterCreateNewData();
    }

    protected void initAfterCreateNewData() {
        this._openF7(this.getView().getFormShowParameter().getCustomParams());
    }

    private void _openF7(Map<String, Object> param) {
        // Empty parameters open nothing, so a page created without custom parameters stays idle.
        if (MapUtils.isNotEmpty(param)) {
            this.openF7(param);
        }
    }

    protected String getSourceType(Map<String, Object> param) {
        String sourceType = (String) param.get("sourcetype_KEY");
        // 为空则默认为0
        sourceType = StringUtils.isEmpty(sourceType) ? "0" : sourceType;
        return sourceType;
    }

    protected abstract void openF7(Map<String, Object> param);

    /**
     * 创建关闭页面的回调
     *
     * @param param 自定义参数
     * @param number 基础数据标识
     */
    protected CloseCallBack createCloseCallBack(Map<String, Object> param, String number) {
        // 获取回调的 key
        String o = (String) param.getOrDefault("f7callback_key", "f7callback_key");
        // For example, no sourcetype_KEY, number acct and no f7callback_key give
        // closedCallBack$0$acct$f7callback_key, which closedCallBack splits apart again at the $
        // signs.
        return new CloseCallBack(this, CLOSEDCALLBACK_KEY_REFFIX + getSourceType(param) + "$" + number + "$" + o);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // No return data means no message is sent to the parent.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.startsWith(CLOSEDCALLBACK_KEY_REFFIX)) {
            // The limit of 4 keeps any $ after the number inside data[3], the callback key that
            // the parent receives as the message key.
            String[] data = actionId.split("\\$", 4);
            JSONObject json = this.f7ClosedCallBack(data[1], data[2], closedCallBackEvent.getReturnData());
            sendMessage(this.getView().getFormShowParameter().getParentFormId(), new EpbsContext(data[3], json.toJSONString()));
        } else {
            // Callbacks not created by createCloseCallBack pass their raw return data on under
            // their own action id.
            sendMessage(this.getView().getFormShowParameter().getParentFormId(), new EpbsContext(actionId, closedCallBackEvent.getReturnData()));
        }
    }

    /**
     * 支持多返回
     *
     * @param sourceType
     * @param number 基础数据标识
     * @param returnData 支持 Map、ListSelectedRowCollection 及 MultiF7Result
     * @return
     */
    protected JSONObject f7ClosedCallBack(String sourceType, String number, Object returnData) {
        JSONArray values = new JSONArray();
        // A map contributes only those values that are SelectedMember; any other values are
        // skipped.
        if (returnData instanceof Map) {
            returnData = ((Map<?, ?>) returnData).values();
            if (returnData instanceof Collection) {
                for (Object o : (Collection<?>) returnData) {
                    if (o instanceof SelectedMember) {
                        SelectedMember se = (SelectedMember) o;
                        JSONObject map = new JSONObject(16);
                        map.put("id", se.getId());
                        map.put("number", se.getNumber());
                        map.put("scope", se.scope());
                        map.put("name", se.getName());
                        map.put("type", se.getType());
                        values.add(map);
                    }
                }
            }
        } else if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow data : (ListSelectedRowCollection) returnData) {
                JSONObject map = new JSONObject(16);
                map.put("id", data.getPrimaryKeyValue());
                map.put("number", data.getNumber());
                map.put("name", data.getName());
                // 附带行上的其他数据
                if (MapUtils.isNotEmpty(data.getDataMap())) {
                    // The row's own data map is copied last, so its entries overwrite id, number
                    // or name when keys clash.
                    map.putAll(data.getDataMap());
                }
                values.add(map);
            }
        }
        // EPBS 多维模型成员返回
        else if (returnData instanceof MultiF7Result) {
            for (EpbsSelectedMember data : ((MultiF7Result) returnData).getSelectedMemberList()) {
                JSONObject map = new JSONObject(16);
                // 返回的值字段保持一致
                map.put("id", data.getId());
                // Only this branch adds viewid to each entry.
                map.put("viewid", data.getViewId());
                map.put("number", data.getNumber());
                map.put("scope", data.scope());
                map.put("name", data.getName());
                map.put("type", data.getType());
                values.add(map);
            }
        }
        // Any other return type gives an empty key_values array. The keys written here match
        // VALUES_KEY, NUMBER_KEY and the sourcetype_KEY read by getSourceType.
        JSONObject json = new JSONObject();
        json.put("sourcetype_KEY", sourceType);
        json.put("key_number", number);
        json.put("key_values", values);
        return json;
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        // A message with paramClickKey opens the picker with its data as parameters, and every
        // message, handled or not, gets an empty result.
        if ("paramClickKey".equals(context.getOpKey())) {
            this._openF7((Map<String, Object>) context.getData());
        }
        return new EpbsOperationResult();
    }


}
