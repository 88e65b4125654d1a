/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

/** A field of an entity, as a page adds it at run time. */
public abstract class Field<T> implements Serializable {
    private String id;
    private String key;
    private String fieldName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The kind of the field's values (text, integer, date, ...). */
    public abstract String getKind();
}
