/*
 * Returns one page of the model's audit records and tells whether a model's audit parameter is on.
 * search narrows the stored rows in the database by model, cube, time span, users and operation
 * types, then loads all of them, newest first. It keeps only the rows whose stored cell falls in
 * the members picked per dimension, and then cuts out the requested page. Member names are looked
 * up only for the rows on that page, one lookup per dimension in the query's dimension list. Those
 * names fill each AuditLogBill, and the page reports its total as the number of rows that passed
 * the member check.
 */
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.OlapLogRows;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * The audit log of models' multidimensional data: stored rows of epbs_olap_auditlog, written only for
 * models whose parameter EPM001 (audit) is on.
 */
public class OlapAuditServiceHelper {
    public static final String AUDIT_PARAM = "EPM001";
    private static final String ENTITY = "epbs_olap_auditlog";

    /** Whether the model's audit (parameter EPM001) is on. */
    public static boolean isOpenAudit(Long modelId) {
        // A null model id gives false without asking the parameter service.
        return modelId != null && ParamSettingServiceHelper.getBoolean(modelId, AUDIT_PARAM);
    }

    /**
     * One page of the records of the model and cube in the time span, of the users and operation types
     * given, whose cell lies in the members picked in each dimension (a dimension with none picked takes
     * any member); newest first.
     */
    public static Page<AuditLogBill> search(AuditLogQueryParam param, int pageNo, int pageSize) {
        QFBuilder qf = OlapLogRows.filter(param.getModelId(), param.getCubeNumber(), param.getStartTime(), param.getEndTime());
        // A null user array stays null, so the filter puts no condition on the user.
        OlapLogRows.addUserAndTypes(qf, param.getUserIds() == null ? null : Arrays.asList(param.getUserIds()), param.getTransactionTag());
        List<DynamicObject> matched = new ArrayList<>();
        // All matching rows are loaded because the member check runs in memory on the JSON column;
        // ordering by id after optime keeps rows with the same time in a fixed order, so pages do
        // not overlap.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,eventid,user,ip,optype,transactiontype,optime,newvalue,members", qf.toArray(), "optime desc,id desc")) {
            if (inMembers(OlapLogRows.members(row), param.getDimMemberMap())) {
                matched.add(row);
            }
        }
        // With pageNo 3 and pageSize 20, from is 40; with 45 matches the page holds rows 40 to 44.
        // With 30 matches, both bounds clamp to 30 and the page is empty. A pageNo of 0 or less
        // starts at row 0.
        int from = Math.max(0, (pageNo - 1) * pageSize);
        List<DynamicObject> page = matched.subList(Math.min(from, matched.size()), Math.min(from + pageSize, matched.size()));
        Map<String, Map<String, DynamicObject>> names = memberNames(param, page);
        List<AuditLogBill> records = new ArrayList<>();
        for (DynamicObject row : page) {
            AuditLogBill bill = new AuditLogBill();
            bill.setEventId(row.getString("eventid"));
            // A stored user of 0 means no user, so no load is tried and userDy stays null.
            bill.setUserDy(row.getLong("user") == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(row.getLong("user"), "bos_user"));
            bill.setIp(row.getString("ip"));
            bill.setOperateType(row.getString("optype"));
            bill.setTransactionType(row.getString("transactiontype"));
            bill.setOperateTime(DateTimeUtils.format(row.getDate("optime")));
            bill.setNewValue(row.getString("newvalue"));
            Map<String, String> members = OlapLogRows.members(row);
            // Only the dimensions in the query's list appear, keyed by lower-cased number; a
            // dimension the cell lacks is put with a null value.
            for (Dimension dim : param.getDimensionList()) {
                String number = members.get(dim.getNumber());
                bill.getDimMemberToDojMap().put(dim.getNumber().toLowerCase(Locale.ENGLISH),
                        number == null ? null : ModelUtil.getMemberInfoStr(number, names.get(dim.getNumber()).get(number)));
            }
            records.add(bill);
        }
        // The total is the count after the member check, not the number of rows the database
        // returned.
        return new Page<>(pageNo, pageSize, matched.size(), records);
    }

    private static boolean inMembers(Map<String, String> cell, Map<String, Set<String>> picked) {
        for (Map.Entry<String, Set<String>> e : picked.entrySet()) {
            // A dimension with no picks puts no condition on the row; a cell with no member for a
            // picked dimension gives null, which fails unless the set holds null.
            if (!e.getValue().isEmpty() && !e.getValue().contains(cell.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the distinct member numbers each dimension has across the given rows and looks them
     * up in a single call per dimension.
     */
    private static Map<String, Map<String, DynamicObject>> memberNames(AuditLogQueryParam param, List<DynamicObject> rows) {
        Map<String, Map<String, DynamicObject>> names = new HashMap<>();
        for (Dimension dim : param.getDimensionList()) {
            Set<String> numbers = new HashSet<>();
            rows.forEach(r -> {
                String n = OlapLogRows.members(r).get(dim.getNumber());
                if (n != null) {
                    numbers.add(n);
                }
            });
            names.put(dim.getNumber(), ModelUtil.getDimMemberDyn(param.getModelId(), dim, numbers));
        }
        return names;
    }
}
