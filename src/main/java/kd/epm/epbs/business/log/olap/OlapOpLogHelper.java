/*
 * Lists the trace rows of a model and cube from a start time on, newest first, for each member
 * combination they fall in. Rows are filtered in the database only by model, cube and time; each
 * row's stored cell is then checked against every combination. A row that matches several
 * combinations yields one entry per combination, tagged with that combination's index. User names
 * are left unset here; TraceOpLogService.fillTracemsg later filters the entries by user and type
 * and names the users.
 */
package kd.epm.epbs.business.log.olap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.OlapLogRows;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The trace log of models' multidimensional data: stored rows of epbs_olap_tracelog, one per transaction
 * that changed a cell.
 */
public class OlapOpLogHelper {
    private static final String ENTITY = "epbs_olap_tracelog";

    /**
     * The transactions since startTime ("yyyy-MM-dd HH:mm:ss") on the cells of each member combination
     * (a map dimension number to member number), newest first; each knows the index of its combination.
     */
    public static List<TransactionTraceInfo> batchQueryTransactionTraceInfo(Long modelId, String cubeNumber, List<Map<String, String>> memberGroups, String startTime) {
        List<TransactionTraceInfo> list = new ArrayList<>();
        // An empty start puts no lower bound on the time; a start not in this format throws
        // IllegalArgumentException that carries the text.
        Date start = parse(startTime);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,traceid,transactionid,optype,user,optarget,optargetnum,optime,value,members",
                OlapLogRows.filter(modelId, cubeNumber, start, null).toArray(), "optime desc,id desc")) {
            Map<String, String> cell = OlapLogRows.members(row);
            // A row matching groups 0 and 2 adds two entries, with indexes 0 and 2.
            for (int i = 0; i < memberGroups.size(); i++) {
                if (matches(cell, memberGroups.get(i))) {
                    OlapOpLog op = new OlapOpLog();
                    op.setOptype(row.getString("optype"));
                    op.setUserId(row.getLong("user"));
                    op.setOptarget(row.getString("optarget"));
                    op.setOptargetnum(row.getString("optargetnum"));
                    // A stored trace id of 0 is passed on as null.
                    long traceId = row.getLong("traceid");
                    list.add(new TransactionTraceInfo(i, op, DateTimeUtils.format(row.getDate("optime")), row.getString("value"),
                            traceId == 0L ? null : traceId, row.getString("transactionid")));
                }
            }
        }
        return list;
    }

    private static boolean matches(Map<String, String> cell, Map<String, String> group) {
        for (Map.Entry<String, String> e : group.entrySet()) {
            // A null value in a group matches any member, so the group {Entity: E1, Account: null}
            // matches every cell whose Entity is E1.
            if (e.getValue() != null && !e.getValue().equals(cell.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static Date parse(String time) {
        if (StringUtils.isEmpty(time)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }
}
