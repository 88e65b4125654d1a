package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Checks of the fields of a data model (its "ER" table of fields).
 */
public class BizModelErServiceHelper {
    private static final String PROJECT = "epm-epbs-business";

    /**
     * Whether a stored field of the model may be deleted: not while the model's table holds data, nor
     * while the model's unique check takes the field.
     */
    public static ModelErRefResponse checkHasRefCommon(long fieldId, BizModelBean bizModel) {
        ModelErRefResponse response = new ModelErRefResponse();
        if (bizModel == null) {
            return response;
        }
        response.setHasData(BizModelServiceHelper.hasDataInDb(bizModel.getModelId(), bizModel.getId()));
        if (bizModel.getUniqueCheckFieldIds().contains(fieldId)) {
            response.setHasRef(true);
            response.setRefTypeName(ResManager.loadKDString("唯一性校验", "BizModelErServiceHelper_0", PROJECT));
        }
        return response;
    }

    /** Whether a value repeats among the base-data values given (rows of basedataentryentity, field basedataval). */
    public static BizModelErServiceResult checkErBaseDataMemberRepeat(DynamicObjectCollection baseDataRows) {
        BizModelErServiceResult result = new BizModelErServiceResult();
        if (baseDataRows == null) {
            return result;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (DynamicObject row : baseDataRows) {
            String value = row.getString("basedataval");
            if (StringUtils.isNotEmpty(value)) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        List<String> repeated = new ArrayList<>();
        counts.forEach((value, n) -> {
            if (n > 1) {
                repeated.add(value);
            }
        });
        if (!repeated.isEmpty()) {
            result.setHasDuplicates(true);
            result.getErrorMessage().append(String.format(ResManager.loadKDString("基础资料成员“%s”重复。", "BizModelErServiceHelper_1", PROJECT),
                    String.join("、", repeated)));
        }
        return result;
    }
}
