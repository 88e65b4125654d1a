/*
 * Loads, caches and returns the parameter object for a base data F7 picker. The object comes first
 * from the page cache, or else from the form's custom show parameters. It is rebuilt with fastjson
 * using a separately stored class name, so the concrete parameter subclass is restored rather than
 * the declared base type. Once loaded, it is validated with check() and written back to the cache,
 * so later requests on the same page read it from there. The remaining methods hand the chosen
 * data back to the parent view and build centred list columns.
 */
package kd.epm.epbs.formplugin.bd.manage.f7.face;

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
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;

import org.jetbrains.annotations.NotNull;

public interface IBaseDataF7Parameter {


    /**
     * The cache is tried before the page parameters: on the first open the cache is empty and the
     * custom params are used, and after caching every later call hits the cache. When both sources
     * are empty, a tip is shown and null is returned, so callers must handle a null result.
     */
    default BaseDataF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
        BaseDataF7Parameter f7Parameter = this.getF7FromCache(pageCache);
        if (null == f7Parameter) {
            f7Parameter = this.getF7FromPageParam(formView);
        }

        if (null == f7Parameter) {
            formView.showTipNotification(ResManager.loadKDString("基础资料f7初始化失败（参数为空）。", "IBaseDataF7Parameter_1", "epm-epbs-formplugin", new Object[0]));
        } else {
            f7Parameter.check();
            this.cacheF7Parameter(pageCache, f7Parameter);
        }

        return f7Parameter;
    }

    /**
     * Both keys must be present or null is returned. A stored class name that cannot be loaded is
     * rethrown as KDBizException instead of falling back to the page parameters.
     */
    default BaseDataF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String f7ParamStr = pageCache.get("f7_basedata_cache");
        String f7ParamClassName = pageCache.get("Basedata_F7_Cache_ClassName");
        if (f7ParamStr != null && f7ParamClassName != null) {
            try {
                return (BaseDataF7Parameter) JSON.parseObject(f7ParamStr, Class.forName(f7ParamClassName));
            } catch (ClassNotFoundException e) {
                throw new KDBizException(e ,new ErrorCode("", ""));
            }
        } else {
            return null;
        }
    }

    /**
     * Only the class name is checked for null, and the JSON text is passed to fastjson as it is.
     * Both custom params are cast to String, so a non-string value fails with ClassCastException.
     */
    default BaseDataF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        String f7ParamStr = (String)customParams.get("Basedata_F7_Param");
        String f7ParamClassName = (String)customParams.get("Basedata_F7_Param_ClassName");
        if (f7ParamClassName == null) {
            return null;
        }
        try {
            return (BaseDataF7Parameter) JSON.parseObject(f7ParamStr, Class.forName(f7ParamClassName));
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e ,new ErrorCode("", ""));
        }
    }

    /**
     * The runtime class name is stored, not the declared type: a BaseDataF7DyParameter instance is
     * cached under its own name, so getF7FromCache rebuilds that subtype with its extra fields.
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull BaseDataF7Parameter f7Parameter) {
        pageCache.put("f7_basedata_cache", JSON.toJSONString(f7Parameter));
        pageCache.put("Basedata_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());
    }

    /**
     * With mustSelected set, a null or empty selection only shows a tip and leaves the view open.
     * Otherwise the data is returned before the view is closed.
     */
    default void returnSelectedData(@NotNull IFormView view, @NotNull BaseDataF7Parameter f7Param, Map<String, SelectedBaseData> selectData, @NotNull Map<String, Object> dataParams) {

        if (f7Param.isMustSelected() && (null == selectData || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "IMemberF7Parameter_2", "epm-epbs-formplugin", new Object[0]));
        } else {
            this.returnData(view, selectData, f7Param, dataParams);
            view.close();
        }

    }


    /**
     * Overridable hook; the default passes only the selection map to the parent and ignores
     * f7Param and dataParams.
     */
    default void returnData(@NotNull IFormView view, Map<String, SelectedBaseData> selectData, @NotNull BaseDataF7Parameter f7Param, Map<String, Object> dataParams) {
        view.returnDataToParent(selectData);
    }

    default ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        ListColumn column = new ListColumn();
        this.setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    /**
     * One fieldKey is used as key, field name and list field key, so the column binds to that
     * field under a single name; ordering and filtering on the column are switched off.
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
