package kd.epm.epbs.business.log;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The log texts of a model's app: operation types and targets are common types of the app (categories
 * "olapoptype" and "olapoptarget", by number); member numbers are used as they are.
 */
public class CommonOlapLogListFunction implements IOlapLogListFunction, Serializable {
    public static final String OPTYPE_CATEGORY = "olapoptype";
    public static final String OPTARGET_CATEGORY = "olapoptarget";
    protected long modelId;

    public CommonOlapLogListFunction setModelId(long modelId) {
        this.modelId = modelId;
        return this;
    }

    /** The app whose common types name the operations. */
    protected String getAppNum() {
        return ModelCacheHelper.getModel(modelId).getSrcAppNum();
    }

    /** The operation type's name, with the transaction's after it when there is one: "录入(提交)". */
    @Override
    public String getOpTypeDesc(String opType, String transactionType) {
        String desc = typeName(OPTYPE_CATEGORY, opType);
        if (StringUtils.isNotEmpty(transactionType) && !transactionType.equals(opType)) {
            desc = desc + "(" + typeName(OPTYPE_CATEGORY, transactionType) + ")";
        }
        return desc;
    }

    @Override
    public String getOpTargetDesc(String opTarget) {
        return StringUtils.isEmpty(opTarget) ? opTarget : typeName(OPTARGET_CATEGORY, opTarget);
    }

    @Override
    public String dealMemberNumber(String dimNumber, String memberNumber) {
        return memberNumber;
    }

    /** The name of the common type of this number; the number itself when there is no such type. */
    protected String typeName(String category, String number) {
        if (StringUtils.isEmpty(number)) {
            return number;
        }
        QFilter filter = CommonTypeHelper.getCommonQfilter(category, getAppNum()).and(new QFilter("number", "=", number));
        DynamicObject type = QueryServiceHelper.queryOne("epbs_commontype", "name", filter.toArray());
        return type == null || StringUtils.isEmpty(type.getString("name")) ? number : type.getString("name");
    }
}
