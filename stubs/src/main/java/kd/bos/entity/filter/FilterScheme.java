/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A filter scheme a user saved for a form: its name, the field values it sets and whether it is the default. */
public class FilterScheme implements Serializable {
    private long id;
    private String name;
    private boolean isDefault;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** The values the scheme sets, by field. */
    public Map<String, Object> getValues() {
        return values;
    }
}
