/*
 * Renders the app home navigation exactly as the base portal plugin does, adding nothing of its
 * own.
 */
package kd.epm.epbs.formplugin;

import com.alibaba.fastjson.JSONArray;

import kd.bos.portal.plugin.BizAppHomePlugin;

public class EpbsAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {

        super.renderNavigation(menuArray, qingArray);


    }
}
