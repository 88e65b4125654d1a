package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/**
 * Records who may download a file made for them, and on which model, app, entity and permission item.
 */
public class DownFileUtil {
    public static final String KEY_PREFIX = "epbs_download_";

    public static void authorizedDownLoadFileUrl(String url, long modelId, String appId, String entityNum, String permItemId) {
        JSONObject grant = new JSONObject();
        grant.put("user", RequestContext.get().getCurrUserId());
        grant.put("model", modelId);
        grant.put("app", appId);
        grant.put("entity", entityNum);
        grant.put("permItem", permItemId);
        GlobalCacheServiceHelper.getCommonCache().put(KEY_PREFIX + url, grant.toJSONString());
    }
}
