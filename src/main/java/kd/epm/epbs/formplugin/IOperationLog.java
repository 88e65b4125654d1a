package kd.epm.epbs.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Business operation logs of a page: which entity and app, and a description built from the numbers of
 * the records an operation touched.
 */
public interface IOperationLog {
    String getBizEntityNumber();

    String getBizAppId();

    void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion);

    void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues);

    void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues);

    /** The numbers of these records of baseEntity. */
    default List<String> getEntityDataNumber(String baseEntity, Object[] primaryKeyValues) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(baseEntity, "number", new QFilter("id", QCP.in, primaryKeyValues).toArray(), "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    default MultiLangEnumBridge getOpDescriotionByNumber(List<String> numbers) {
        return new MultiLangEnumBridge("编码：%s。", "IOperationLog_0", "epm-epbs-formplugin", String.join("、", numbers));
    }
}
