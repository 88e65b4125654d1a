/*
 * Deletes rule execution log records whose opdate is more than six months old when the scheduler
 * runs it. The primary keys of all matching records are queried first, then deleted in batches,
 * both against the entity named by getMetadataEntity. Subclasses can override that entity and the
 * batch size.
 */
package kd.epm.epbs.task.log;

import com.google.common.collect.Iterables;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 规则执行日志清理定时任务
 */
public class RuleExecuteLogAutoCleanTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(RuleExecuteLogAutoCleanTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        cleanRuleExecuteLog();
    }

    /**
     * The cutoff is six months before now, in the server's own time zone.
     */
    private void cleanRuleExecuteLog () {
        try {
            // 清理半年前的日志
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(getMetadataEntity(),
                    new QFilter[]{new QFilter("opdate", "<", Date.from(LocalDateTime.now().minusMonths(6).atZone(ZoneId.systemDefault()).toInstant()))}, null, -1);
            // 每次删除batchSize条数据
            Iterable<List<Object>> partition = Iterables.partition(pkIds, getBatchSize());
            // Each slice holds at most getBatchSize keys, so 12000 keys give three delete calls of
            // 5000, 5000 and 2000, and no matching keys give none.
            partition.forEach(ids -> {
                DeleteServiceHelper.delete(getMetadataEntity(), new QFilter[]{new QFilter("id", "in", ids)});
            });
        } catch (KDException e) {
            // A KDException is logged and not rethrown, so any remaining batches are skipped.
            LOG.error(e);
        }
    }

    /**
     * Must be positive, because Iterables.partition throws IllegalArgumentException otherwise, and
     * the catch does not handle it.
     */
    protected int getBatchSize() {
        return 5000;
    }

    @NotNull
    protected String getMetadataEntity() {
        return "emr_rule_log";
    }
}
