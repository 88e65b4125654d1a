package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.enums.AuthTypeEnum;

/**
 * Saves the authorization sets of a model (0: the app's defaults) and app: for each kind given, the sets
 * kept before are replaced by those made from the tabs; assignments of data roles by the model's rows (groups) that
 * are gone are removed with them.
 */
public class AuthSetSaveOp {
    private final long modelId;
    private final String appNum;
    private final AuthTypeEnum authType;
    private final Map<AuthTypeEnum, List<DynamicObject>> sets = new LinkedHashMap<>();

    public AuthSetSaveOp(long modelId, String appNum, AuthTypeEnum authType) {
        this.modelId = modelId;
        this.appNum = appNum;
        this.authType = authType;
    }

    /** Makes the sets of a kind from its tabs (tabs of the same business set make one set). */
    public AuthSetSaveOp genDys(AuthTypeEnum type, List<AuthBizBean> beans) {
        Map<Long, DynamicObject> byBizset = new LinkedHashMap<>();
        for (AuthBizBean bean : beans) {
            DynamicObject set = byBizset.computeIfAbsent(bean.getAuthbiz(), k -> {
                DynamicObject s = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
                s.set("model_id", modelId);
                s.set("appnum", appNum);
                s.set("authtype", String.valueOf(type.getType()));
                s.set("authbiz", bean.getAuthbiz());
                s.set("enable", true);
                return s;
            });
            bean.getDatas().forEach((group, row) -> row.getDetails().forEach(detail -> {
                DynamicObject r = set.getDynamicObjectCollection("entryentity").addNew();
                r.set("group", group);
                r.set("entitynumber", detail.getEntityNumber());
                r.set("dimnumber", detail.getDimNumber());
                r.set("name", detail.getName());
                r.set("hasperm", row.isHasPerm());
            }));
        }
        sets.put(type, new ArrayList<>(byBizset.values()));
        return this;
    }

    /** Replaces the stored sets of the kinds made (of the kind of the operation when none was). */
    public void save() {
        if (sets.isEmpty() && authType != null) {
            sets.put(authType, new ArrayList<>());
        }
        for (Map.Entry<AuthTypeEnum, List<DynamicObject>> e : sets.entrySet()) {
            QFilter[] old = new QFilter("model", "=", modelId).and("appnum", "=", appNum)
                    .and("authtype", "=", String.valueOf(e.getKey().getType())).toArray();
            Set<Long> oldGroups = new HashSet<>();
            QueryServiceHelper.query("epbs_auth_set", "entryentity.group", old).forEach(r -> oldGroups.add(r.getLong("entryentity.group")));
            DeleteServiceHelper.delete("epbs_auth_set", old);
            if (!e.getValue().isEmpty()) {
                SaveServiceHelper.save(e.getValue().toArray(new DynamicObject[0]));
            }
            e.getValue().forEach(s -> s.getDynamicObjectCollection("entryentity").forEach(r -> oldGroups.remove(r.getLong("group"))));
            oldGroups.remove(0L);
            if (!oldGroups.isEmpty()) {
                DeleteServiceHelper.delete("epbs_dataperm_assign", AuthSetUtils.assignFilter(appNum, modelId, oldGroups).toArray());
            }
        }
    }
}
