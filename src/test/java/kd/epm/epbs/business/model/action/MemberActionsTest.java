/*
 * Runs the member delete, cut and paste actions and the reference checks of MemberRefHelper
 * against member-actions.json, which is loaded over base.json before every test. Each action gets
 * the log-form page, the ids 10, 50 and 60 and the selected member ids. Its messages are read back
 * through Client.all(), and its effects by querying the entities directly.
 */
package kd.epm.epbs.business.model.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Client;
import host.Session;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.RefBean;

class MemberActionsTest extends HostTry {
    /**
     * Page that every action reports to; its messages reach Client.all() prefixed with
     * "[test_logform]".
     */
    private IFormView page;

    @BeforeEach
    void members() {
        // HostTry's own @BeforeEach runs first, because JUnit runs superclass setup first, so this
        // data lands on a freshly reset session that already holds base.json.
        run("data member-actions.json");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("test_logform");
        p.setAppId("epbs");
        page = Session.open(p, false);
    }

    /**
     * A null filter queries every row of the entity; the rows come ordered by id, and the list's
     * toString lets a whole table be compared as one string.
     */
    private String rows(String entity, String fields, QFilter filter) {
        return QueryServiceHelper.query(entity, fields, filter == null ? null : filter.toArray(), "id").toString();
    }

    @Test
    void deleteTakesSubtreeAndSharesAndRefusesReferencedMembers() {
        // The selection is passed as 72, 71, and getSuccessPkIds comes back as 71, 72.
        MemberDeleteAction action = new MemberDeleteAction(page, 10L, 50L, 60L, new Long[]{72L, 71L});
        action.doAction();
        assertEquals(List.of(71L, 72L), action.getSuccessPkIds());
        assertTrue(Client.all().contains("[test_logform] success: 删除成功。"));
        // Deleting 71 takes its whole subtree with it: no tree rows of 71, 72 or 73 are left, and
        // their base members 171 to 173 are gone too. 70 stays a non-leaf because 74 still sits
        // under it.
        assertEquals("[{id=70, isleaf=false}, {id=74, isleaf=true}, {id=80, isleaf=true}, {id=82, isleaf=true}]",
                rows("epbs_custommembertree", "id,isleaf", null));
        assertEquals("[{id=170}, {id=174}, {id=180}, {id=182}]", rows("epbs_basemember", "id", null));
        assertEquals("[]", rows("epbs_membpropval", "id", null));
        // P2 is a value of a property, so it stays (the result page lists it)
        List<RefBean> refs = MemberRefHelper.getInstance(10L, 50L).hasRef(List.of(74L, 70L)).getHasRefList();
        // Of the two members checked, only one is reported as referenced.
        assertEquals(1, refs.size());
        assertEquals("被自定义属性“A 主营产品”的属性值引用", refs.get(0).getBizMsg());
    }

    @Test
    void propertyValueHeldByAMemberIsReferenced() {
        // setPropValue(true) makes hasRef check the members as property values. Of 91 and 92, only
        // 91 is reported, and its message names the holder.
        List<RefBean> refs = MemberRefHelper.getInstance(10L, 50L).setPropValue(true).hasRef(List.of(91L, 92L)).getHasRefList();
        assertEquals(1, refs.size());
        assertEquals((Long) 91L, refs.get(0).getMemberId());
        assertEquals("P1 硬件", refs.get(0).getBizMsg());
        // Without the property-value switch, 71 is reported because a shared member in another
        // view points at it.
        assertEquals("被视图“管理视图”的共享成员“P1”引用", MemberRefHelper.getInstance(10L, 50L).hasRef(List.of(71L)).getHasRefList().get(0).getBizMsg());
    }

    @Test
    void pastedSubtreeMovesUnderTheTarget() {
        // The cut marks 71. Pasting onto 72 is refused because 72 (All!P1!P11 in the data) lies
        // inside the cut subtree.
        new MemberCutAction(page, 10L, 50L, 60L, new Long[]{71L}).doAction();
        assertThrows(KDBizException.class, () -> new MemberPasteAction(page, 10L, 50L, 60L, new Long[]{72L}).doAction());
        // Pasting onto 74 moves the subtree. 71 gets parent 74, long number All!P2!P1 and level 3,
        // and its children are rebuilt below it at level 4.
        new MemberPasteAction(page, 10L, 50L, 60L, new Long[]{74L}).doAction();
        assertTrue(Client.all().contains("[test_logform] success: 粘贴成功。"));
        assertEquals("[{id=70, parent=0, longnumber=All, level=1, isleaf=false}, {id=71, parent=74, longnumber=All!P2!P1, level=3, isleaf=false}, "
                        + "{id=72, parent=71, longnumber=All!P2!P1!P11, level=4, isleaf=true}, {id=73, parent=71, longnumber=All!P2!P1!P12, level=4, isleaf=true}, "
                        + "{id=74, parent=70, longnumber=All!P2, level=2, isleaf=false}]",
                rows("epbs_custommembertree", "id,parent,longnumber,level,isleaf", new QFilter("view", "=", 60L)));
        assertThrows(KDBizException.class, () -> new MemberPasteAction(page, 10L, 50L, 60L, new Long[]{70L}).doAction());
    }
}
