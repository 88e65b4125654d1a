/*
 * Loads, validates, caches and returns the parameter object that configures a data-model F7
 * (selection) page. loadF7Parameter tries the page cache first, then the form's custom show
 * parameters. Both sources hold the parameter as fastjson text plus the name of its concrete
 * class, so the exact subclass can be rebuilt. A loaded parameter is checked and written back to
 * the cache, so later requests on the same page skip the show parameters. returnSelectedData
 * enforces the must-select rule, hands the selection to the returnData hook and closes the view.
 * The column helpers build fixed, unsortable, centred list columns.
 */
package kd.epm.epbs.formplugin.importscheme.face;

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
import kd.epm.epbs.business.importscheme.f7.DataModelF7Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * description: 数据存储清单f7 控制层
 *
 */
public interface IDataModelF7Parameter {

    /**
     * description: 加载参数信息
     *
     * @param formView
     * @param pageCache
     */
    default DataModelF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {
        // The cache wins over the show parameters, so a parameter saved on an earlier request
        // replaces whatever the page was opened with.
        DataModelF7Parameter f7Parameter = getF7FromCache(pageCache);
        if (f7Parameter == null) {
            f7Parameter = getF7FromPageParam(formView);
        }

        // When neither source yields a parameter, the only reaction is a tip and a null return, so
        // every caller must handle null.
        if (f7Parameter == null) {
            formView.showTipNotification(ResManager.loadKDString("基础资料f7初始化失败（参数为空）。", "IBaseDataF7Parameter_1", "epm-epbs-formplugin"));
        } else {
            // check runs on every load, cache hits included, and before the parameter is cached.
            f7Parameter.check();
            cacheF7Parameter(pageCache, f7Parameter);
        }
        return f7Parameter;
    }


    /**
     * description: 从缓存中获取参数信息
     *
     * @param pageCache
     */
    default DataModelF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String _f7Param = pageCache.get("f7_datamodel_cache");
        String _f7ParamClassName = pageCache.get("Datamodel_F7_Cache_ClassName");
        // Both keys must be present; if either is missing, the method returns null and
        // loadF7Parameter falls back to the show parameters.
        if (_f7Param != null && _f7ParamClassName != null ) {
            try {
                // The class is resolved without initialising it, through this interface's class
                // loader. asSubclass rejects any class that is not a DataModelF7Parameter, and
                // both failures become a KDBizException with an empty error code.
                Class<? extends DataModelF7Parameter> f7ParamClass = Class
                        .forName(_f7ParamClassName, false, IDataModelF7Parameter.class.getClassLoader())
                        .asSubclass(DataModelF7Parameter.class);
                return JSON.parseObject(_f7Param, f7ParamClass);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
        return null;
    }

    /**
     * description: 从page-url中获取参数信息
     *
     * @param formView
     */
    default DataModelF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        Map<String,Object> customParams = formView.getFormShowParameter().getCustomParams();
        String _f7Param = (String)customParams.get("Datamodel_F7_Param");
        String _f7ParamClassName = (String)customParams.get("Datamodel_F7_Param_ClassName");
        // Only the class name is tested here; without it the page counts as having no F7
        // parameter.
        if (_f7ParamClassName == null) {
            return null;
        }
        try {
            Class<? extends DataModelF7Parameter> f7ParamClass = Class
                    .forName(_f7ParamClassName, false, IDataModelF7Parameter.class.getClassLoader())
                    .asSubclass(DataModelF7Parameter.class);
            return JSON.parseObject(_f7Param, f7ParamClass);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new KDBizException(e, new ErrorCode("", ""));
        }
    }

    /**
     * description: 缓存f7参数信息
     *
     * @param pageCache
     * @param f7Parameter
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull DataModelF7Parameter f7Parameter) {
        // Both the JSON and the runtime type name are stored, because getF7FromCache needs the
        // name to deserialize into the same subclass rather than the base type.
        pageCache.put("f7_datamodel_cache", JSON.toJSONString(f7Parameter));
        pageCache.put("Datamodel_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());
    }

    /**
     * description: 返回给父页面
     *
     * @param f7Param
     * @param selectData
     * @param dataParams
     */
    default void returnSelectedData(@NotNull IFormView view, @NotNull DataModelF7Parameter f7Param, Map<String, SelectedBaseData> selectData,
                                    @NotNull Map<String, Object> dataParams) {
        // With a must-select parameter and a null or empty selection, the user gets a tip and the
        // view stays open with nothing returned.
        if (f7Param.isMustSelected()) {
            if (selectData == null || selectData.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择数据。", "IMemberF7Parameter_2", "epm-epbs-formplugin"));
                return;
            }
        }
        // 返回到上一页
        returnData(view, selectData, f7Param, dataParams);
        view.close();
    }

    /**
     * The default ignores f7Param and dataParams and returns only the selection map to the parent;
     * overriding implementations can use them.
     */
    default void returnData(@NotNull IFormView view, Map<String, SelectedBaseData> selectData, @NotNull DataModelF7Parameter f7Param, Map<String, Object> dataParams) {
        view.returnDataToParent(selectData);
    }

    //默认字段设置
    default ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        // Default columns are 120px wide.
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    /**
     * Key, field name and list field key all take fieldKey, so the column binds to the field of
     * the same name.
     */
    default void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey, @NotNull String caption, @NotNull String width) {
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false); //不支持排序
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11); //一直默认可见
    }

}
