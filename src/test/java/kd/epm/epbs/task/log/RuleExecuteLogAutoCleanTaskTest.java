/*
 * Checks that the rule-log cleaning task deletes emr_rule_log rows whose opdate lies more than six
 * months back and keeps newer ones. The task runs through a subclass that cleans one row per
 * batch.
 */
package kd.epm.epbs.task.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class RuleExecuteLogAutoCleanTaskTest extends HostTry {
    /** Cleans in batches of one. */
    public static class OneByOne extends RuleExecuteLogAutoCleanTask {
        @Override
        protected int getBatchSize() {
            // With a batch size of one, the two old rows must be removed in separate batches.
            return 1;
        }
    }

    private static Date monthsAgo(int months, int days) {
        // Gives a date that many months and days before now, in the system zone; for example, (6,
        // 1) is six months and one day ago.
        return Date.from(LocalDateTime.now().minusMonths(months).minusDays(days).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void logsOlderThanSixMonthsAreDeletedAndNewerOnesKept() {
        // Row a is a day past the six-month line, b is twelve months back, and c is a few days
        // inside it, so only c should be left.
        Store.get().insert("emr_rule_log", Map.of("number", "a", "opdate", monthsAgo(6, 1)));
        Store.get().insert("emr_rule_log", Map.of("number", "b", "opdate", monthsAgo(12, 0)));
        Store.get().insert("emr_rule_log", Map.of("number", "c", "opdate", monthsAgo(5, 27)));
        run("task kd.epm.epbs.task.log.RuleExecuteLogAutoCleanTaskTest$OneByOne");
        assertEquals("[{number=c}]", QueryServiceHelper.query("emr_rule_log", "number", null).toString());
    }
}
