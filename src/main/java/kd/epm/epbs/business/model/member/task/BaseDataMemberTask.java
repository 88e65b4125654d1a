/*
 * Reads the dimension's member rows in the view and groups them by the base-data object whose
 * names apply. It then builds two maps of new names: one by member row id and one by base member
 * id. Three passes of rename then save the names: first the view's own rows, then every tree row
 * of the dimension that holds one of those base members, then the base member records themselves.
 * The dimension's member cache is invalidated last, after all saves. A dimension type missing from
 * the model cache ends the task with a "500" result before anything is read or written.
 */
package kd.epm.epbs.business.model.member.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Background task: gives the members of a view that come from base data the names of the base data of
 * their numbers (parameters modelId, dimensionId, viewId). A member comes from the base-data object it
 * was imported from (its object), else from the one its dimension is linked to. The member's own data
 * (base member) and its rows in the other views take the name too. Reports "result" (JobResult "200").
 */
public class BaseDataMemberTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        long modelId = IDUtils.toLong(map.get("modelId"));
        long dimensionId = IDUtils.toLong(map.get("dimensionId"));
        long viewId = IDUtils.toLong(map.get("viewId"));
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
        if (dimType == null) {
            // Without a dimension type there is no member tree entity to read or rename.
            feedbackCustomdata(Collections.singletonMap("result",
                    new JobResult("500", ResManager.loadKDString("维度不存在。", "BaseDataMemberTask_0", "epm-epbs-business"))));
            return;
        }
        String entity = dimType.getMemberTreemodel();
        DynamicObject dimension = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"), "basedataid",
                new QFilter("id", "=", dimensionId).toArray());
        // 0 means "no linked object", both when the dimension row is missing and when it has no
        // base data id.
        long dimensionObject = dimension == null ? 0L : dimension.getLong("basedataid");
        Map<Long, List<DynamicObject>> membersByObject = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,object,member",
                new QFilter("view", "=", viewId).and("dimension", "=", dimensionId).toArray())) {
            // A row's own object wins over the dimension's. For example, a row with object 0 in a
            // dimension linked to 42 is grouped under 42. Rows left with 0 are skipped and keep
            // their names.
            long object = row.getLong("object") != 0L ? row.getLong("object") : dimensionObject;
            if (object != 0L) {
                membersByObject.computeIfAbsent(object, k -> new ArrayList<>()).add(row);
            }
        }
        Map<Long, String> memberNames = new HashMap<>();
        Map<Long, String> baseMemberNames = new HashMap<>();
        // The base data of each object is queried once, however many members it covers.
        membersByObject.forEach((object, members) -> {
            Map<String, String> names = baseDataNames(object);
            for (DynamicObject member : members) {
                String name = names.get(member.getString("number"));
                // A member whose number is not among the base data numbers keeps its current name.
                if (name != null) {
                    memberNames.put(member.getLong("id"), name);
                    // A member value of 0 means there is no base member. When two rows hold the
                    // same base member, the name from the later row overwrites the earlier one.
                    if (member.getLong("member") != 0L) {
                        baseMemberNames.put(member.getLong("member"), name);
                    }
                }
            }
        });
        rename(entity, new QFilter("id", "in", memberNames.keySet()), memberNames, "id");
        // Keyed by base member, this pass reaches the dimension's rows in every view. Rows in
        // other views therefore take the name found for the row in this view.
        rename(entity, new QFilter("member", "in", baseMemberNames.keySet()).and("dimension", "=", dimensionId), baseMemberNames, "member");
        // When the dimension type has no base member model, only the tree rows are renamed.
        if (dimType.getBaseMemberModel() != null) {
            rename(dimType.getBaseMemberModel(), new QFilter("id", "in", baseMemberNames.keySet()), baseMemberNames, "id");
        }
        // This runs after every save, so later reads of the cache see the new names.
        EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
        feedbackCustomdata(Collections.singletonMap("result", new JobResult("200")));
    }

    /** The names of the object's base data by number. */
    private static Map<String, String> baseDataNames(long object) {
        Map<String, String> names = new HashMap<>();
        BaseDataInfoBean info = BaseDataServiceHelper.getBaseDataInfo(object);
        // An object lacking its entity, number field or name field gives no names, so its members
        // are left as they are.
        if (info.getEntityName() == null || info.getSrcNumberField() == null || info.getSrcNameField() == null) {
            return names;
        }
        QFilter[] filters = BaseDataServiceHelper.getBaseDataQFlter(object, info.getBaseDataType(), info.getEntityName()).toArray();
        for (DynamicObject row : QueryServiceHelper.query(info.getEntityName(),
                info.getSrcNumberField() + " as number," + info.getSrcNameField() + " as name", filters)) {
            if (row.getString("number") != null && row.getString("name") != null) {
                // The first row read for a number supplies the name, and later rows with the same
                // number are ignored.
                names.putIfAbsent(row.getString("number"), row.getString("name"));
            }
        }
        return names;
    }

    /** Gives the records the filter keeps the name kept for their key field, saving those that change. */
    private static void rename(String entity, QFilter filter, Map<Long, String> names, String keyField) {
        // Skips the load entirely when there is nothing to rename.
        if (names.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id,name," + keyField, filter.toArray())) {
            String name = names.get(record.getLong(keyField));
            // Records with no name property, or whose name already matches, are left out, so only
            // real changes are saved.
            if (record.containsProperty("name") && name != null && !name.equals(record.getString("name"))) {
                record.set("name", name);
                // The modify time is stamped only where the entity has that field.
                if (record.containsProperty("modifytime")) {
                    record.set("modifytime", TimeServiceHelper.now());
                }
                changed.add(record);
            }
        }
        if (!changed.isEmpty()) {
            // All changed records of the entity are saved in a single call.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
