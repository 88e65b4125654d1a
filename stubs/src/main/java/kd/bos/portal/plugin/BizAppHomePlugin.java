/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.portal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.AbstractFormPlugin;

/** An app's home page: after binding it renders the app's menus (the form metadata's "menus"). */
public class BizAppHomePlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        JSONArray menus = ((kd.bos.mvc.form.FormView) getView()).getMeta().json.getJSONArray("menus");
        renderNavigation(menus == null ? new JSONArray() : menus, new JSONArray());
    }

    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        host.Client.record(getView(), "navigation: " + menuArray.toJSONString());
    }
}
