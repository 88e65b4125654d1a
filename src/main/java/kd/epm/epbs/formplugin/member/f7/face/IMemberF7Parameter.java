/*
 * Default methods that load, cache and return the settings of a member picker dialog.
 * loadF7Parameter first tries the page cache and then the form's custom show parameters, where
 * both the JSON text and the concrete class name are needed to rebuild the right subclass. It then
 * runs check and loadData, stores the model id, dimension id and dimension number under their own
 * keys, and re-caches the parameter with a freshly generated version. returnSelectedDataNew ends a
 * selection: it either flattens each member into an eight-item string list or passes the member
 * objects through, sends the result to the parent view, and closes the dialog.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.jetbrains.annotations.NotNull;

/**
 * 获取f7窗体的配置信息
 * */
public interface IMemberF7Parameter {


    /**
     * 维度成员F7初始化 参数
     *
     * @param formView  窗体
     * @param pageCache 数据缓存
     * @return F7参数
     */
    default AbstractMemberF7Parameter loadF7Parameter(@NotNull final IFormView formView, @NotNull final IPageCache pageCache) {
        // 1.1、从缓存中读取 F7参数
        AbstractMemberF7Parameter f7Parameter = getF7FromCache(pageCache);
        // 1.2、若缓存中读取失败，则从页面参数中读取
        if (f7Parameter == null) {
            // The page cache is tried first so that reopened requests reuse the parameter already
            // stored; custom show parameters are the fallback, normally on the first load.
            f7Parameter = getF7FromPageParam(formView);
        }
        // 1.3、判断参数是否存在
        if (f7Parameter == null) {
            // When neither source yields a parameter, a tip is shown and null is returned without
            // caching anything, so callers must handle a null result.
            formView.showTipNotification(ResManager.loadKDString("维度成员f7初始化失败（参数为空）。", "IMemberF7Parameter_1", "epm-epbs-formplugin", new Object[]{}));
            return f7Parameter;
        }
        // 1.4、初始化参数
        f7Parameter.check();
        // check runs before loadData, and both run before caching, so the JSON stored below
        // reflects the parameter after validation and loading; a cached parameter goes through
        // both again on every call.
        f7Parameter.loadData();
        // 1.5、缓存模型信息
        pageCache.put("KEY_MODEL_ID", IDUtils.toString(f7Parameter.getModelId()));
        // 1.6、维度信息缓存
        pageCache.put("dimensionId", IDUtils.toString(f7Parameter.getDimensionId()));
        // The model and dimension ids are stored as strings through IDUtils so that
        // getModelIdByCache and getDimensionIdByCache can read them back without decoding the
        // whole parameter.
        pageCache.put("dimensionNumber", f7Parameter.getDimensionNumber());
        // 1.7、缓存F7参数
        cacheF7Parameter(pageCache, f7Parameter);
        // The returned object is the same instance that was just cached, now carrying its new
        // version.
        return f7Parameter;
    }


    /**
     * 从缓存中获取模型id
     *
     * @param pageCache 数据缓存
     * @return 模型id
     */
    default Long getModelIdByCache(@NotNull IPageCache pageCache) {
        String _modelId = pageCache.get("KEY_MODEL_ID");
        // An absent or empty entry yields null instead of a parsed id.
        if (StringUtils.isNotEmpty(_modelId)) {
            return IDUtils.toLong(_modelId);
        }
        return null;
    }


    /**
     * 从缓存中获取维度id
     *
     * @param pageCache 数据缓存
     * @return 维度id
     */
    default Long getDimensionIdByCache(@NotNull IPageCache pageCache) {
        String _dimensionId = pageCache.get("dimensionId");
        if (StringUtils.isNotEmpty(_dimensionId)) {
            return IDUtils.toLong(_dimensionId);
        }
        return null;
    }


    /**
     * 从缓存中获取F7窗体参数
     *
     * @param pageCache 数据缓存
     * @return F7窗体参数
     */
    default AbstractMemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String _f7Param = pageCache.get("Member_F7_Cache");
        String _f7ParamClassName = pageCache.get("Member_F7_Cache_ClassName");
        // Both the JSON text and its class name must be present; if either is missing the cache
        // counts as empty and the caller falls back to the page parameters.
        if (_f7Param == null || _f7ParamClassName == null) {
            return null;
        }
        try {
            // 动态获取参数
            return (AbstractMemberF7Parameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
        } catch (ClassNotFoundException e) {
            // An unknown class name is rethrown as a business exception instead of being treated
            // as a cache miss.
            throw new KDBizException(e, new ErrorCode("", ""));
        }
    }


    /**
     * 从页面参数中获取F7窗体参数
     *
     * @param formView 窗体
     * @return F7窗体参数
     */
    default AbstractMemberF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();

        // 1.1、从页面参数中获取
        String _f7Param = (String) customParams.get("Member_F7_Param");
        String _f7ParamClassName = (String) customParams.get("Member_F7_Param_ClassName");
        // Only the class name is checked here; without it the concrete subclass cannot be chosen,
        // so null is returned.
        if (_f7ParamClassName == null) {
            return null;
        }
        try {
            // 动态获取参数
            return (AbstractMemberF7Parameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e, new ErrorCode("", ""));
        }

    }


    /**
     * 缓存F7窗体参数
     *
     * @param pageCache   数据缓存
     * @param f7Parameter F7窗体参数
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull AbstractMemberF7Parameter f7Parameter) {
        // 1、构造参数版本
        f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());
        // 2、缓存F7参数
        pageCache.put("Member_F7_Cache", JSON.toJSONString(f7Parameter));
        // The runtime class name is stored next to the JSON because parsing into the abstract type
        // alone could not restore subclass fields.
        pageCache.put("Member_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());
        // 3、缓存F7版本
        cacheF7ParamVersion(pageCache, f7Parameter.getVersion().toString());
    }


    /**
     * 缓存F7窗体参数版本
     *
     * @param pageCache 数据缓存
     * @param version   版本
     */
    default void cacheF7ParamVersion(@NotNull IPageCache pageCache, @NotNull String version) {
        // The version is kept under its own key so it can be read without deserializing the whole
        // parameter.
        pageCache.put("Member_F7_Cache_Version", version);
    }


    /**
     * 获取F7窗体参数版本
     *
     * @param pageCache 数据缓存
     * @return version 版本
     */
    default String getF7ParamVersion(@NotNull IPageCache pageCache) {
        return pageCache.get("Member_F7_Cache_Version");
    }


    /**
     * 返回所选数据给具体插件
     * 将所选成员数据封装后返回给指定的参数消费方
     *
     * @param view        当前F7所在窗体
     * @param f7Param     F7参数
     * @param selectData  选择结果
     * @param dataParams  用户自定义数据
     */
    default void returnSelectedDataNew(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param,
                                       Map<String, SelectedMember> selectData, @NotNull Map<String, Object> dataParams) {

        // 1、 校验数据，若为空且必选，则拦截
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            // An empty or null selection is rejected only when the parameter requires one; the
            // dialog stays open in that case.
            view.showTipNotification(ResManager.loadKDString("请选择数据。", "IMemberF7Parameter_2", "epm-epbs-formplugin", new Object[]{}));
            return;
        }
        boolean isNewReturn = f7Param.isNewReturn();
        // The legacy path converts each SelectedMember into a positional string list; a null
        // selection is treated as an empty map, so an empty result is still returned.
        if (!isNewReturn) {
            Map<String, List<String>> _selectData = new HashMap<>(16);
            for (Map.Entry<String, SelectedMember> selectedMemberEntry : (selectData == null ? new HashMap<String, SelectedMember>() : selectData).entrySet()) {
                SelectedMember selectedMember = selectedMemberEntry.getValue();
                List<String> data = new ArrayList<>(10);
                // The list order is the contract read back by selectMembersToNew: id, number,
                // name, scope, type, long number, level, exclude flag; for example, an excluded
                // member at level 3 ends with "3", "1".
                data.add(String.valueOf(selectedMember.getId()));
                data.add(selectedMember.getNumber());
                data.add(selectedMember.getName());
                data.add(String.valueOf(selectedMember.getScope()));
                data.add(selectedMember.getType());
                data.add(selectedMember.getLongNumber());
                data.add(String.valueOf(selectedMember.getLevel()));
                data.add(selectedMember.isExclude() ? "1" : "0");
                _selectData.put(selectedMemberEntry.getKey(), data);
            }
            returnSelectedData(view, f7Param, _selectData, dataParams);
        } else {
            returnData(view, selectData, f7Param, dataParams);
        }
        // The view is closed only after the data has been returned, on both paths.
        view.close();
    }



    /**
     * 返回所选数据给具体插件
     * 将所选成员数据封装后返回给指定的参数消费方
     *
     * @param view        当前F7所在窗体
     * @param f7Param     F7参数
     * @param selectData  选择结果
     * @param dataParams  用户自定义数据
     */
   default void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData,
                        @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        // The member objects are sent to the parent unchanged; f7Param and dataParams are not used
        // by this default.
        view.returnDataToParent(selectData);
    }

    /**
     * 返回所选数据给具体插件
     * 将所选成员数据封装后返回给指定的参数消费方
     *
     * @param view        当前F7所在窗体
     * @param f7Param     F7参数
     * @param selectData  选择结果
     * @param dataParams  用户自定义数据
     */
    default void returnSelectedData(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param,
                                    Map<String, List<String>> selectData, @NotNull Map<String, Object> dataParams) {
        // dataParams is dropped at this step, and the list-based overload below sends the map to
        // the parent.
        returnData(view, selectData, f7Param);
    }



    /**
     * 返回所选数据给具体插件
     * 将所选成员数据封装后返回给指定的参数消费方
     *
     * @param view        当前F7所在窗体
     * @param f7Param     F7参数
     * @param selectData  选择结果
     */
    default void returnData(@NotNull IFormView view, Map<String,List<String>> selectData, @NotNull AbstractMemberF7Parameter f7Param) {
        view.returnDataToParent(selectData);
    }
}
