package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Union (integrated) models: a data model made from the fields of several business models and fields of
 * its own. The union model form (epbs_integratedmodel) defines one and returns it to its opener (close
 * callback "to_integrated_model") as a map: "id", "number", "name", "isextmodel" and "fields", each field
 * a map of "number", "name", "description", "datatype", "fieldsize", "ismetric", and for a field of a
 * business model its source "modelid", "bizmodelid", "fieldid". The opener then opens the data model
 * editor on it as a new model of the model and domain it was opened for.
 */
public class EpbsIntegratedModelHelper {
    public static final String FORM_ID = "epbs_integratedmodel";
    public static final String CALLBACK = "to_integrated_model";
    /** The close callback of the editor: the model manager refreshes its model list on it. */
    private static final String EDITOR_CALLBACK = "multiimageap";
    private static final String TARGET_CACHE = "integratedModelTarget";

    /**
     * Opens the union model form on a union model (0 or null: a new one), for a model and a business
     * domain; the opener's page keeps them for the editor opened on the return.
     */
    public static void openForm(AbstractFormPlugin plugin, Long unionModelId, long modelId, long domainId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("unionModelId", unionModelId == null ? 0L : unionModelId);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("businessdomainid", domainId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK));
        JSONObject target = new JSONObject();
        target.put("model", modelId);
        target.put("businessdomainid", domainId);
        plugin.getView().getPageCache().put(TARGET_CACHE, target.toJSONString());
        plugin.getView().showForm(parameter);
    }

    /** Opens the data model editor on the union model the form returned. */
    @SuppressWarnings("unchecked")
    public static void showIMForm(AbstractFormPlugin plugin, Map<String, Object> unionModel) {
        String number = (String) unionModel.get("number");
        String target = plugin.getView().getPageCache().get(TARGET_CACHE);
        if (StringUtils.isEmpty(number) || target == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("组合模型不完整，请重新选择。", "EpbsIntegratedModelHelper_0", "epm-epbs-business"));
            return;
        }
        JSONObject to = JSON.parseObject(target);
        long modelId = to.getLongValue("model");
        UnionModelBean bean = new UnionModelBean(IDUtils.toLong(unionModel.get("id")), number, (String) unionModel.get("name"),
                Boolean.TRUE.equals(unionModel.get("isextmodel")));
        List<UnionBizModelField> fields = new ArrayList<>();
        Object fieldMaps = unionModel.get("fields");
        if (fieldMaps instanceof Collection) {
            for (Map<String, Object> f : (Collection<Map<String, Object>>) fieldMaps) {
                long bizModelId = IDUtils.toLong(f.get("bizmodelid"));
                BizModelFieldInfoBean source = bizModelId == 0L ? null
                        : new BizModelFieldInfoBean(IDUtils.toLong(f.get("modelid")), bizModelId, IDUtils.toLong(f.get("fieldid")));
                fields.add(new UnionBizModelField((String) f.get("number"), (String) f.get("name"), (String) f.get("description"),
                        (String) f.get("datatype"), (int) IDUtils.toLong(f.get("fieldsize")), Boolean.TRUE.equals(f.get("ismetric")), source));
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_datamodel_edit"));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(parameter, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("businessdomainid", to.getLongValue("businessdomainid"));
        parameter.setCustomParam("bizModelType", BizModelTypeEnum.MUITL.getValue());
        parameter.setCustomParam("isUnionModel", true);
        parameter.setCustomParam("unionModelBean", ObjectSerialUtil.toByteSerialized(bean));
        parameter.setCustomParam("unionBizModelFieldList", ObjectSerialUtil.toByteSerialized(fields));
        parameter.setCaption(ResManager.loadKDString("组合模型", "EpbsIntegratedModelHelper_1", "epm-epbs-business"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, EDITOR_CALLBACK));
        plugin.getView().showForm(parameter);
    }
}
