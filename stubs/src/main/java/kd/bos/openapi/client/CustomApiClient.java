/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.openapi.client;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.openapi.api.CustomApiHandler;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * Calls a custom web API of another tenant's server. A setting points every address at this machine, so
 * the call is answered here: by the handler the API's metadata names (metadata/&lt;api&gt;.json, kind "api",
 * "handler"), on this process's store. Parameters and answer travel as JSON, as over the wire.
 */
public class CustomApiClient {
    public static CustomApiResult<Object> invoke(String url, String apiNumber, Map<String, Object> params) {
        host.Meta meta = host.Meta.get(apiNumber);
        if (url == null || url.isEmpty()) {
            return CustomApiResult.fail("404", "no address for api " + apiNumber);
        }
        if (meta == null || !"api".equals(meta.kind())) {
            return CustomApiResult.fail("404", "no api " + apiNumber + " at " + url);
        }
        try {
            CustomApiHandler handler = (CustomApiHandler) Class.forName(meta.json.getString("handler")).getDeclaredConstructor().newInstance();
            @SuppressWarnings("unchecked")
            Map<String, Object> sent = JSON.parseObject(JSON.toJSONString(params), Map.class, Feature.OrderedField);
            CustomApiResult<Object> answer = handler.execute(sent);
            JSONObject wire = JSON.parseObject(JSON.toJSONString(answer == null ? CustomApiResult.success(null) : answer), Feature.OrderedField);
            return wire.getBooleanValue("status") ? CustomApiResult.success(wire.get("data"))
                    : CustomApiResult.fail(wire.getString("errorCode"), wire.getString("message"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("api " + apiNumber + ": " + e, e);
        } catch (RuntimeException e) {
            return CustomApiResult.fail("500", e.getMessage());
        }
    }
}
