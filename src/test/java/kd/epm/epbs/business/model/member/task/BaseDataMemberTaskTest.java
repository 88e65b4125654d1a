package kd.epm.epbs.business.model.member.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class BaseDataMemberTaskTest extends HostTry {
    @Test
    void membersFromBaseDataTakeTheNameOfTheirNumber() {
        run("data member-actions.json", "task kd.epm.epbs.business.model.member.task.BaseDataMemberTask modelId=10 dimensionId=50 viewId=60");
        // P11 came from the base data, P12 did not (its dimension is not linked to base data either)
        assertEquals("[{id=72, name=笔记本}, {id=73, name=手机}]", QueryServiceHelper.query("epbs_custommembertree", "id,name",
                new QFilter("id", "in", new Long[]{72L, 73L}).toArray(), "id").toString());
        assertEquals("笔记本", QueryServiceHelper.queryOne("epbs_basemember", "name", new QFilter("id", "=", 172L).toArray()).getString("name"));
    }
}
