/*
 * Moves the members saved by MemberCutAction under one selected member of the same view. doAction
 * reads the page cache entry "viewId:id,id,..." and rejects a cut from another view, a target that
 * is not exactly one member of the view, a share member, a target the user may not manage, a
 * target inside a moved subtree, or a target that already has a child of the same number. All of
 * these checks run before anything is saved. move then rewrites the moved rows and their
 * descendants and saves them with the target, after which old parents left childless become
 * leaves. The cut entry is cleared and the member cache invalidated only when the paste gets that
 * far.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Pastes the cut members under the selected member of the same view: each goes last among the target's
 * children (in their order), with its subtree; long numbers and levels follow, and the leaf flags of the
 * target and of the members' old parents.
 */
public class MemberPasteAction extends AbstractMemberAction {
    public MemberPasteAction(IFormView view, long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    @Override
    public void doAction() {
        // The entry stays after a failed paste, so the user can choose another target.
        String cut = view.getPageCache().get(MemberCutAction.CACHE_KEY);
        if (cut == null) {
            throw new KDBizException(ResManager.loadKDString("请先剪切成员。", "MemberPasteAction_0", "epm-epbs-business"));
        }
        String[] parts = cut.split(":");
        // Example: the entry "12:5,7" pastes only when this page's view id is 12.
        if (Long.parseLong(parts[0]) != viewId) {
            throw new KDBizException(ResManager.loadKDString("剪切的成员不在当前视图中，不能粘贴。", "MemberPasteAction_1", "epm-epbs-business"));
        }
        if (memberIds.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个目标成员。", "MemberPasteAction_2", "epm-epbs-business"));
        }
        List<MemberBean> targets = getMembers(memberIds[0]);
        if (targets.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择一个目标成员。", "MemberPasteAction_2", "epm-epbs-business"));
        }
        MemberBean target = targets.get(0);
        if (target.getRefMemberId() != null) {
            throw new KDBizException(ResManager.loadKDString("共享成员不允许新增下级成员。", "MemberPasteAction_3", "epm-epbs-business"));
        }
        DimMemManagerPermHelper.check(modelId, dimensionId, target.getId());
        List<MemberBean> moving = new ArrayList<>();
        // Ids no longer found in this view are dropped by getMembers; an entry with nothing after
        // the colon moves nothing.
        for (String id : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            moving.addAll(getMembers(Long.parseLong(id)));
        }
        // Members already directly under the target are skipped, so pasting onto their current
        // parent leaves them as they are.
        moving.removeIf(m -> m.getParentId() == target.getId());
        // Sorted by current display sequence, with a missing one taken as 0, so the moved members
        // keep their relative order under the target.
        moving.sort(Comparator.comparing(m -> m.getDseq() == null ? 0 : m.getDseq()));
        String entity = getMemberEntity();
        for (MemberBean member : moving) {
            // Example: with member A!B, target A!B!C is refused as lying below it, but target A!BC
            // is not, because the test adds the separator.
            if (target.getLongNumber().equals(member.getLongNumber()) || target.getLongNumber().startsWith(member.getLongNumber() + "!")) {
                throw new KDBizException(ResManager.loadKDString("不能粘贴到剪切的成员或其下级成员下。", "MemberPasteAction_4", "epm-epbs-business"));
            }
            // Numbers are checked only against the target's direct children.
            if (QueryServiceHelper.exists(entity, new QFilter("parent", "=", target.getId()).and("number", "=", member.getNumber()).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("目标成员下已经存在编码为“%s”的成员。", "MemberPasteAction_5",
                        "epm-epbs-business"), member.getNumber()));
            }
        }
        // When every cut member was skipped, move does nothing, yet the entry is still cleared and
        // success shown.
        move(entity, target, moving);
        view.getPageCache().remove(MemberCutAction.CACHE_KEY);
        EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
        view.showSuccessNotification(ResManager.loadKDString("粘贴成功。", "MemberPasteAction_6", "epm-epbs-business"));
    }

    private void move(String entity, MemberBean target, List<MemberBean> moving) {
        if (moving.isEmpty()) {
            return;
        }
        // The largest dseq among the target's children, or 0 when it has none; moved rows take the
        // next values. Example: children at 1..5 and two moved members give the members 6 and 7.
        DynamicObjectCollection last = QueryServiceHelper.query(entity, "dseq", new QFilter("parent", "=", target.getId()).toArray(), "dseq desc", 1);
        int seq = last.isEmpty() ? 0 : last.get(0).getInt("dseq");
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(entity,
                new QFilter("id", "in", moving.stream().map(MemberBean::getId).toArray()).toArray());
        DynamicObject targetRow = BusinessDataServiceHelper.loadSingle(target.getId(), entity);
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> changed = new ArrayList<>();
        Set<Long> oldParents = new LinkedHashSet<>();
        for (MemberBean member : moving) {
            DynamicObject row = rows.get(member.getId());
            String longNumber = target.getLongNumber() + "!" + member.getNumber();
            // Example: member A!B at level 2 under target C!E at level 2 becomes C!E!B at level 3,
            // a shift of 1, and its child A!B!D at level 3 becomes C!E!B!D at level 4.
            int levelShift = target.getLevel() + 1 - member.getLevel();
            // Descendants are found by their old long number, which the stored rows still hold
            // because nothing is saved until the loop ends; only their long number and level
            // change, while their parent stays.
            for (DynamicObject child : BusinessDataServiceHelper.load(entity, "id,longnumber,level",
                    new QFilter("view", "=", viewId).and("longnumber", "like", member.getLongNumber() + "!%").toArray())) {
                child.set("longnumber", longNumber + child.getString("longnumber").substring(member.getLongNumber().length()));
                child.set("level", child.getInt("level") + levelShift);
                changed.add(child);
            }
            row.set("parent", targetRow);
            row.set("longnumber", longNumber);
            row.set("level", target.getLevel() + 1);
            row.set("dseq", ++seq);
            // Only the moved rows get a modifier and modify time.
            row.set("modifier", userId);
            row.set("modifytime", now);
            changed.add(row);
            oldParents.add(member.getParentId());
        }
        // The target now has children, whatever it was before.
        targetRow.set("isleaf", false);
        changed.add(targetRow);
        // Moved rows, their descendants and the target are saved in one call before the old
        // parents are checked, because that check needs the children already moved away.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        List<DynamicObject> leaves = new ArrayList<>();
        for (Long parent : oldParents) {
            // 0 stands for a member with no parent and is skipped.
            if (parent != 0L && !QueryServiceHelper.exists(entity, new QFilter("parent", "=", parent).toArray())) {
                DynamicObject parentRow = BusinessDataServiceHelper.loadSingle(parent, entity);
                parentRow.set("isleaf", true);
                leaves.add(parentRow);
            }
        }
        if (!leaves.isEmpty()) {
            SaveServiceHelper.save(leaves.toArray(new DynamicObject[0]));
        }
    }
}
