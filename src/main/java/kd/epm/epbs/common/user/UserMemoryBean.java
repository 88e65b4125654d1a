package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What is remembered for one user on one page: the model chosen last and, for each model, the last values
 * of the fields that depend on it.
 */
public class UserMemoryBean implements Serializable {
    private UserMemoryProp prop;
    private long modelId;
    private String formId;
    private final Map<Long, Map<String, Object>> values = new HashMap<>();

    public UserMemoryBean(UserMemoryProp prop, long modelId) {
        this.prop = prop;
        this.modelId = modelId;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    public void setProp(UserMemoryProp prop) {
        this.prop = prop;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The remembered value of a field under the current model (the model id for the root). */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        if (prop.getRoot() != null && prop.getRoot().getKey().equals(key)) {
            return (T) Long.valueOf(modelId);
        }
        Map<String, Object> map = values.get(modelId);
        return map == null ? null : (T) map.get(key);
    }

    /**
     * Remembers a new value: for the root it switches the model; for another field it drops what was
     * remembered for the fields below it.
     */
    public void putLinkValue(String key, Object value) {
        UserMemoryProp.Tree tree = prop.getRoot() == null ? null : prop.getRoot().findTree(keyToControl(key));
        if (tree != null && tree == prop.getRoot()) {
            modelId = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            return;
        }
        Map<String, Object> map = values.computeIfAbsent(modelId, k -> new HashMap<>());
        map.put(key, value);
        if (tree != null) {
            tree.iterate((parent, child) -> {
                map.remove(child.getKey());
                return true;
            });
        }
    }

    /**
     * Remembers the value a field (under the field parentKey) holds now, leaving what is remembered for the
     * fields below it, as when the whole page's values are remembered at once.
     */
    public void putLinkValue(String key, Object value, String parentKey) {
        if (prop.getRoot() != null && prop.getRoot().getKey().equals(key)) {
            putLinkValue(key, value);
            return;
        }
        values.computeIfAbsent(modelId, k -> new HashMap<>()).put(key, value);
    }

    private String keyToControl(String key) {
        String[] control = {key};
        if (prop.getRoot().getKey().equals(key)) {
            return prop.getRoot().getControlKey();
        }
        prop.getRoot().iterate((parent, child) -> {
            if (child.getKey().equals(key)) {
                control[0] = child.getControlKey();
            }
            return true;
        });
        return control[0];
    }

    /** This bean when it remembers a value of the field under the current model, else null. */
    public UserMemoryBean findMainFieldBean(String key) {
        Map<String, Object> map = values.get(modelId);
        return map != null && map.containsKey(key) ? this : null;
    }
}
