/*
 * Default methods for a base-data F7 popup that resolve its typed initialization parameter, send
 * the user's selection back to the opening form, and build list columns. The parameter is looked
 * up first in the page cache and otherwise in the form's custom show parameters. Either way it is
 * deserialized with fastjson into the concrete class whose name is stored beside it, checked, and
 * written back to the page cache so later calls on the same page read it from there. Implementers
 * can override returnData to change what is handed to the parent.
 */
package kd.epm.epbs.formplugin.bd.manage.f7dy.face;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ListColumn;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;

import org.jetbrains.annotations.NotNull;

public interface IBaseDataF7DyParameter {

    default BaseDataF7DyParameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
        //先从缓存中获取，没有再从页面参数中获取
        BaseDataF7DyParameter f7Parameter = getF7FromCache(pageCache);
        // A cache miss falls back to the custom parameters passed when the form was shown.
        if (f7Parameter == null) {
            f7Parameter = getF7FromPageParam(formView);
        }
        if (f7Parameter == null) {
            formView.showTipNotification(ResManager.loadKDString("基础资料f7初始化失败（参数为空）。", "IBaseDataF7Parameter_1", "epm-epbs-formplugin"));
        } else {
            // check() runs on both cached and freshly parsed parameters, and the object is then
            // cached again, so a first load from the show parameters is reused by later calls.
            f7Parameter.check();
            cacheF7Parameter(pageCache, f7Parameter);
        }
        return f7Parameter;
    }

    default BaseDataF7DyParameter getF7FromCache(@NotNull IPageCache pageCache) {
        String _f7Param = pageCache.get("f7_basedata_cache");
        String _f7ParamClassName = pageCache.get("Basedata_F7_Cache_ClassName");
        // Both the JSON and the class name are required; the class name lets fastjson rebuild the
        // concrete subclass instead of the base type.
        if (_f7Param != null && _f7ParamClassName != null) {
            try {
                return (BaseDataF7DyParameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
            } catch (ClassNotFoundException e) {
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
        return null;
    }

    default BaseDataF7DyParameter getF7FromPageParam(@NotNull IFormView formView) {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        String _f7Param = (String) customParams.get("Basedata_F7_Param");
        String _f7ParamClassName = (String) customParams.get("Basedata_F7_Param_ClassName");
        // Only the class name is tested here; the JSON string is passed to the parser as found.
        if (_f7ParamClassName == null) {
            return null;
        }

        try {
            return (BaseDataF7DyParameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e, new ErrorCode("", ""));
        }
    }

    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull BaseDataF7DyParameter f7Parameter) {
        pageCache.put("f7_basedata_cache", JSON.toJSONString(f7Parameter));
        // The runtime type name is what getF7FromCache later hands to Class.forName, so these two
        // keys must always be written together.
        pageCache.put("Basedata_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());
    }

    /**
     * 关闭单据基础资料管理页面，返回选择的基础资料数据
     * @param view               基础资料f7弹窗view
     * @param f7Param            基础资料f7初始化参数
     * @param selectData         选择的基础资料数据
     * */
    default void returnSelectedData(@NotNull IFormView view, @NotNull BaseDataF7DyParameter f7Param,
                                    Map<String, SelectedBaseData> selectData,
                                    @NotNull Map<String, Object> dataParams) {
        //必选字段需要校验
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "IMemberF7Parameter_2", "epm-epbs-formplugin"));
            return;
        }

        //返回数据
        returnData(view, selectData, f7Param, dataParams);

        //关闭f7页面
        view.close();
    }

    default void returnData(@NotNull IFormView view, Map<String, SelectedBaseData> selectData, @NotNull BaseDataF7DyParameter f7Param,
                            Map<String, Object> dataParams) {
        // The default ignores f7Param and dataParams and returns the map unchanged; overrides can
        // use them.
        view.returnDataToParent(selectData);
    }

    default ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }


    /**
     * Key, field name and list field key all take fieldKey, so the column binds to the field of
     * that name; sorting and filtering are switched off and text is centered.
     */
    default void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }
}
