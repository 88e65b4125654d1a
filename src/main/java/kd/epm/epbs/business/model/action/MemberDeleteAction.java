/*
 * Deletes the selected members of a view together with their subtrees and the share members that
 * stand for them, after permission and reference checks, and reports what was kept. doAction walks
 * the selection parents first and hands each row of a subtree to the highest selected member that
 * reaches it. One reference query over all those rows then decides, for each owning member,
 * whether its whole subtree goes or stays. delete removes the rows, then the base members and
 * property values no remaining row uses, then marks parents left without children as leaves.
 * successPkIds fills during doAction, so it is read after that call.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Deletes members of a view with the members below them and the share members that stand for any of
 * them; own data (base members) and property values no member uses any more go too. A member the user
 * may not manage, or one whose subtree is referred to by another record (see MemberRefHelper), stays;
 * those are listed on the delete result page (epbs_memberdeleteopresult).
 */
public class MemberDeleteAction extends AbstractMemberAction {
    private static final String RESULT_FORM = "epbs_memberdeleteopresult";
    /**
     * Selected ids counted as deleted, including a selected member that went inside the subtree of
     * a selected ancestor.
     */
    private final List<Long> successPkIds = new ArrayList<>();

    public MemberDeleteAction(IFormView view, long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    /** The selected members deleted. */
    public Collection<Long> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public void doAction() {
        String entity = getMemberEntity();
        List<MemberBean> members = getMembers(memberIds);
        // parents before children, so a child selected with its parent goes with it
        members.sort(Comparator.comparingInt(MemberBean::getLevel));
        // Members kept, in the order found, each with the reason shown on the result page.
        Map<MemberBean, String> failures = new LinkedHashMap<>();
        // subtrees maps each owning selected member to its rows; owners maps each row to the first
        // owning member whose subtree holds it, so a share row reached from two members is charged
        // to the first only.
        Map<Long, Set<Long>> subtrees = new LinkedHashMap<>();
        Map<Long, Long> owners = new HashMap<>();
        for (MemberBean member : members) {
            // Already inside the subtree of a selected ancestor: it needs no query of its own and
            // goes or stays with that ancestor.
            if (owners.containsKey(member.getId())) {
                continue;
            }
            // Nothing of this member's subtree is queried, so a selected child of it is judged on
            // its own later.
            if (DimMemManagerPermHelper.isNoPerm(modelId, dimensionId, member.getId())) {
                failures.put(member, ResManager.loadKDString("没有该成员的数据管理权。", "MemberDeleteAction_0", "epm-epbs-business"));
                continue;
            }
            Set<Long> rows = subtree(entity, member);
            rows.forEach(id -> owners.putIfAbsent(id, member.getId()));
            subtrees.put(member.getId(), rows);
        }
        Map<Long, List<String>> refs = new LinkedHashMap<>();
        // Share members are ignored in the reference check; each reference found is charged to the
        // owner of the referenced row, so a reference anywhere in a subtree keeps the whole
        // subtree.
        for (RefBean ref : MemberRefHelper.getInstance(modelId, dimensionId).setIgnoreShare(true)
                .hasRef(new ArrayList<>(owners.keySet())).getHasRefList()) {
            refs.computeIfAbsent(owners.get(ref.getMemberId()), k -> new ArrayList<>()).add(ref.getBizMsg());
        }
        Set<Long> deleting = new LinkedHashSet<>();
        for (MemberBean member : members) {
            Long owner = owners.get(member.getId());
            // Members refused for permission own no rows.
            if (owner == null) {
                continue;
            }
            // A selected descendant of an unreferenced owner is counted as deleted as well; adding
            // the owner's subtree again changes nothing in the set. A descendant whose owner is
            // referenced is neither counted nor listed, since only the owner carries the reasons.
            if (!refs.containsKey(owner)) {
                deleting.addAll(subtrees.get(owner));
                successPkIds.add(member.getId());
            } else if (owner.equals(member.getId())) {
                failures.put(member, String.join("；", refs.get(owner)));
            }
        }
        delete(entity, deleting);
        // Invalidated even when nothing was deleted.
        EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
        if (failures.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "MemberDeleteAction_1", "epm-epbs-business"));
        } else {
            showResult(failures);
        }
    }

    /** The member, the members below it, and the share members that stand for any of these. */
    private Set<Long> subtree(String entity, MemberBean member) {
        // Example: long number A!B matches A!B!C and A!B!C!D but not A!BC, because the separator
        // comes before the wildcard.
        Set<Long> rows = new LinkedHashSet<>();
        rows.add(member.getId());
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("view", "=", member.getViewId())
                .and("longnumber", "like", member.getLongNumber() + "!%").toArray())) {
            rows.add(row.getLong("id"));
        }
        // Share rows are looked up by refmember with no view condition, so shares in any view are
        // included; shares of the share rows found here are not searched further.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("refmember", "in", new ArrayList<>(rows))
                .and("reftype", "=", MemberRefTypeEnum.SHARE.getValue()).toArray())) {
            rows.add(row.getLong("id"));
        }
        return rows;
    }

    private void delete(String entity, Set<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // Base members and parents must be read before the rows are deleted.
        Set<Long> baseMembers = new HashSet<>();
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "member,parent", new QFilter("id", "in", ids).toArray())) {
            baseMembers.add(row.getLong("member"));
            parents.add(row.getLong("parent"));
        }
        // Parents that are deleted themselves, and 0 for a top-level row, need no leaf update.
        parents.removeAll(ids);
        parents.remove(0L);
        DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
        // own data that no member row uses any more
        for (DynamicObject row : QueryServiceHelper.query(entity, "member", new QFilter("member", "in", baseMembers).toArray())) {
            baseMembers.remove(row.getLong("member"));
        }
        baseMembers.remove(0L);
        EpbsModelCache modelCache = getModelCache();
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
        // Nothing goes when the dimension type has no base member entity; property values are
        // removed only for this dimension.
        if (!baseMembers.isEmpty() && dimType.getBaseMemberModel() != null) {
            DeleteServiceHelper.delete(dimType.getBaseMemberModel(), new QFilter("id", "in", baseMembers).toArray());
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_membpropval"), new QFilter("memberid", "in", baseMembers)
                    .and("dimension", "=", dimensionId).toArray());
        }
        List<DynamicObject> leaves = new ArrayList<>();
        // A surviving parent with no child row left becomes a leaf; all of them are saved in one
        // call.
        for (Long parent : parents) {
            if (!QueryServiceHelper.exists(entity, new QFilter("parent", "=", parent).toArray())) {
                DynamicObject parentRow = BusinessDataServiceHelper.loadSingle(parent, entity);
                if (parentRow != null) {
                    parentRow.set("isleaf", true);
                    leaves.add(parentRow);
                }
            }
        }
        if (!leaves.isEmpty()) {
            SaveServiceHelper.save(leaves.toArray(new DynamicObject[0]));
        }
    }

    /** The result page: how many went, and each member kept with the reason. */
    private void showResult(Map<MemberBean, String> failures) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getModelCache().getMetaDataEntity(RESULT_FORM));
        // The page id is built from this page's id so getViewNoPlugin can find the view just
        // shown; when it is not found, the result page keeps its defaults.
        parameter.setPageId(view.getPageId() + "_" + RESULT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("dimensionId", dimensionId);
        parameter.setCustomParam("viewId", viewId);
        List<Long> failedIds = new ArrayList<>();
        failures.keySet().forEach(m -> failedIds.add(m.getId()));
        // Only the ids of the kept members are passed.
        parameter.setCustomParam("memberIds", failedIds);
        view.showForm(parameter);
        IFormView result = view.getViewNoPlugin(parameter.getPageId());
        if (result == null) {
            return;
        }
        Label summary = result.getControl("summary");
        summary.setText(String.format(ResManager.loadKDString("删除成功%1$s个成员，%2$s个成员不能删除。", "MemberDeleteAction_2", "epm-epbs-business"),
                successPkIds.size(), failures.size()));
        // Rows are filled between beginInit and endInit, one entry row per kept member in the
        // order failures holds them.
        result.getModel().beginInit();
        result.getModel().batchCreateNewEntryRow("entryentity", failures.size());
        int row = 0;
        for (Map.Entry<MemberBean, String> failure : failures.entrySet()) {
            result.getModel().setValue("number", failure.getKey().getNumber(), row);
            result.getModel().setValue("name", failure.getKey().getNameString(), row);
            result.getModel().setValue("reason", failure.getValue(), row);
            row++;
        }
        result.getModel().endInit();
        result.updateView("entryentity");
        // Sends the changes made to the result view back with this page's response.
        view.sendFormAction(result);
    }
}
