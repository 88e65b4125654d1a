/*
 * Moves the values held by a cut to a new place in the enum's tree. doAction reads the cut from
 * the page cache and checks that it belongs to this enum. It also checks that at most one target
 * is selected, and that a selected target still exists in a text enum. It then drops values
 * already under the target and refuses a target inside a moved subtree. move saves each moved
 * value, its descendants and the target's leaf flag in one batch, then in a second save marks old
 * parents left without children as leaves.
 */
package kd.epm.epbs.business.model.enummanaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Pastes the cut values of the enum under the selected value (only text values have a parent), or at
 * the top when none is selected: each goes last among its new siblings (in the order cut), with its
 * subtree; long numbers and levels follow, and the leaf flags of the target and of the old parents.
 */
public class EnumPasteAction extends AbstractEnumAction {
    public EnumPasteAction(IFormView view, long modelId, long enumItemId, List<Long> selectedValueIds) {
        super(view, modelId, enumItemId, selectedValueIds);
    }

    @Override
    public void doAction() {
        // The cache holds "enumItemId:id,id,..." as EnumCutAction wrote it; null means nothing was
        // cut, or the cut was already pasted.
        String cut = view.getPageCache().get(EnumCutAction.CACHE_KEY);
        if (cut == null) {
            view.showTipNotification(ResManager.loadKDString("请先剪切枚举值。", "EnumPasteAction_0", PROJECT));
            return;
        }
        String[] parts = cut.split(":");
        // A cut taken while another enum was shown is refused, since its ids name no values of
        // this enum.
        if (Long.parseLong(parts[0]) != enumItemId) {
            view.showTipNotification(ResManager.loadKDString("剪切的枚举值不属于当前枚举项，不能粘贴。", "EnumPasteAction_1", PROJECT));
            return;
        }
        if (selectedValueIds.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一个目标枚举值，不选择时粘贴到第一级。", "EnumPasteAction_2", PROJECT));
            return;
        }
        DynamicObject target = null;
        // With no selection the values go to the top, where targetId stays 0 and the parent is
        // cleared.
        if (!selectedValueIds.isEmpty()) {
            List<DynamicObject> targets = getValues(selectedValueIds);
            if (targets.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("目标枚举值已经被删除，请刷新。", "EnumPasteAction_3", PROJECT));
                return;
            }
            target = targets.get(0);
            DynamicObject item = QueryServiceHelper.queryOne(getModelCache().getMetaDataEntity("epbs_enum_item"), "datatype",
                    new QFilter("id", "=", enumItemId).toArray());
            if (item == null || !EnumManDataTypeEnum.TXT.getOIndex().equals(item.getString("datatype"))) {
                view.showTipNotification(ResManager.loadKDString("只有文本类型的枚举值可以有上级。", "EnumPasteAction_4", PROJECT));
                return;
            }
        }
        List<Long> ids = new ArrayList<>();
        // For a cut such as "5:", split drops the trailing empty part, so parts has one element
        // and no id is read.
        for (String id : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            ids.add(Long.parseLong(id));
        }
        long targetId = target == null ? 0L : target.getLong("id");
        // getValues keeps the cut order and drops ids deleted since the cut.
        List<DynamicObject> moving = getValues(ids);
        // Values already right under the target keep their place and dseq; at the top this
        // compares with 0, the parent of a top value.
        moving.removeIf(v -> v.getLong("parent") == targetId);
        for (DynamicObject value : moving) {
            // Pasting under a moved value or its descendant would make a cycle: with "A!B" cut,
            // target "A!B!C" starts with "A!B!" and is refused.
            if (target != null && (target.getString("longnumber").equals(value.getString("longnumber"))
                    || target.getString("longnumber").startsWith(value.getString("longnumber") + "!"))) {
                view.showTipNotification(ResManager.loadKDString("不能粘贴到剪切的枚举值或其下级枚举值下。", "EnumPasteAction_5", PROJECT));
                return;
            }
        }
        DynamicObject finalTarget = target;
        // target is reassigned above, so the lambda needs this final copy; when the move throws,
        // the lines below are skipped and the cut stays in the cache.
        TXUtils.requiresNew("EnumPasteAction", tx -> move(finalTarget, moving));
        view.getPageCache().remove(EnumCutAction.CACHE_KEY);
        EpbsEnumCacheHelper.invalidate(enumItemId);
        view.showSuccessNotification(ResManager.loadKDString("粘贴成功。", "EnumPasteAction_6", PROJECT));
    }

    private void move(DynamicObject target, List<DynamicObject> moving) {
        if (moving.isEmpty()) {
            return;
        }
        String entity = getValueEntity();
        long targetId = target == null ? 0L : target.getLong("id");
        // Long numbers join the path's numbers with "!"; a top value's long number is its own
        // number, so the prefix is empty.
        String targetLongNumber = target == null ? "" : target.getString("longnumber") + "!";
        int targetLevel = target == null ? 0 : target.getInt("level");
        DynamicObjectCollection last = QueryServiceHelper.query(entity, "dseq",
                new QFilter("enumitemid", "=", enumItemId).and("parent", "=", targetId).toArray(), "dseq desc", 1);
        // Moved values go after the target's last child: if that child's dseq is 4, two moved
        // values get 5 and 6.
        int seq = last.isEmpty() ? 0 : last.get(0).getInt("dseq");
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(entity,
                new QFilter("id", "in", moving.stream().map(v -> v.getLong("id")).toArray()).toArray());
        DynamicObject targetRow = target == null ? null : BusinessDataServiceHelper.loadSingle(targetId, entity);
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> changed = new ArrayList<>();
        Set<Long> oldParents = new LinkedHashSet<>();
        for (DynamicObject value : moving) {
            DynamicObject row = rows.get(value.getLong("id"));
            String oldLongNumber = value.getString("longnumber");
            String longNumber = targetLongNumber + value.getString("number");
            // For example, "A!B" at level 2 pasted at the top becomes "B" at level 1, a shift of
            // -1; its child "A!B!D" at level 3 becomes "B!D" at level 2.
            int levelShift = targetLevel + 1 - value.getInt("level");
            // The separator in the pattern keeps a sibling such as "A!BC" from matching "A!B".
            for (DynamicObject child : BusinessDataServiceHelper.load(entity, "id,longnumber,level",
                    new QFilter("enumitemid", "=", enumItemId).and("longnumber", "like", oldLongNumber + "!%").toArray())) {
                child.set("longnumber", longNumber + child.getString("longnumber").substring(oldLongNumber.length()));
                child.set("level", child.getInt("level") + levelShift);
                changed.add(child);
            }
            row.set("parent", targetRow);
            row.set("longnumber", longNumber);
            row.set("level", targetLevel + 1);
            row.set("dseq", ++seq);
            row.set("modifier", userId);
            row.set("modifytime", now);
            changed.add(row);
            oldParents.add(value.getLong("parent"));
        }
        // The target now has children, so it stops being a leaf.
        if (targetRow != null) {
            targetRow.set("isleaf", false);
            changed.add(targetRow);
        }
        // This save comes before the leaf check so the exists query sees the moved rows under
        // their new parent.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        Map<Long, DynamicObject> leaves = new LinkedHashMap<>();
        for (Long parent : oldParents) {
            // Parent 0 is the top and has no row to flag; an old parent with no child left becomes
            // a leaf.
            if (parent != 0L && !QueryServiceHelper.exists(entity, new QFilter("parent", "=", parent).toArray())) {
                DynamicObject parentRow = BusinessDataServiceHelper.loadSingle(parent, entity);
                parentRow.set("isleaf", true);
                leaves.put(parent, parentRow);
            }
        }
        if (!leaves.isEmpty()) {
            SaveServiceHelper.save(leaves.values().toArray(new DynamicObject[0]));
        }
    }
}
