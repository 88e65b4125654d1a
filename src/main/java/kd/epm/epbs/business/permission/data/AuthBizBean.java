package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One tab of an authorization set: the business set it stands for (epbs_auth_bizset: id, number, name,
 * type codes ",1,4,"), the entity its rows pick from, the kind of authorization, and its rows by group id
 * in order.
 */
public class AuthBizBean implements Serializable {
    private String number;
    private String name;
    private String entityNumber;
    private byte authType;
    private long authbiz;
    private String type;
    private final Map<Long, AuthSetRowBean> datas = new LinkedHashMap<>();

    public AuthBizBean() {
    }

    public AuthBizBean(String number, String name, String entityNumber, byte authType, long authbiz, String type) {
        this.number = number;
        this.name = name;
        this.entityNumber = entityNumber;
        this.authType = authType;
        this.authbiz = authbiz;
        this.type = type;
    }

    /** Adds a part to the row of the group (the row is made first when new). */
    public void addData(Long groupId, AuthSetDetailBean detail, boolean hasPerm) {
        AuthSetRowBean row = datas.computeIfAbsent(groupId, AuthSetRowBean::new);
        row.setHasPerm(hasPerm);
        row.getDetails().add(detail);
    }

    /** The tab without its rows, as text (fromValueString reads it back). */
    public String toValueString() {
        JSONObject json = new JSONObject(true);
        json.put("number", number);
        json.put("name", name);
        json.put("entityNumber", entityNumber);
        json.put("authType", authType);
        json.put("authbiz", authbiz);
        json.put("type", type);
        return json.toJSONString();
    }

    /** A tab, without rows, from its text. */
    public static AuthBizBean fromValueString(String value) {
        JSONObject json = JSON.parseObject(value);
        return new AuthBizBean(json.getString("number"), json.getString("name"), json.getString("entityNumber"),
                json.getByteValue("authType"), json.getLongValue("authbiz"), json.getString("type"));
    }

    public Map<Long, AuthSetRowBean> getDatas() {
        return datas;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public byte getAuthType() {
        return authType;
    }

    public long getAuthbiz() {
        return authbiz;
    }

    public String getType() {
        return type;
    }
}
