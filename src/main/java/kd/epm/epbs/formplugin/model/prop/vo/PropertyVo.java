package kd.epm.epbs.formplugin.model.prop.vo;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;

/**
 * A custom property of a dimension's members as the member form shows it (a row of
 * epbs_propertydefined): kept in the page cache between requests.
 */
public class PropertyVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String scope;
    private String type;
    private long basedataId;
    private long enumId;
    private long refdimensionId;
    private String timetype;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBasedataId(long basedataId) {
        this.basedataId = basedataId;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public void setRefdimensionId(long refdimensionId) {
        this.refdimensionId = refdimensionId;
    }

    public String getTimetype() {
        return timetype;
    }

    public void setTimetype(String timetype) {
        this.timetype = timetype;
    }

    /**
     * The id the property's values are listed under (the filter value of the value list's
     * PropTypeEnum.getPropValueMainKey()): the enum for an enum property, the property itself for a
     * dimension property (its values are listed on it); 0 for a property whose values are typed in.
     */
    public long getPropValueMainId() {
        PropTypeEnum propType = PropTypeEnum.getPropTypeEnum(type);
        if (propType == PropTypeEnum.ENUM) {
            return enumId;
        }
        if (propType == PropTypeEnum.DIMENSION) {
            return id;
        }
        return 0L;
    }

    /** The format the values of a time property are written in: a date, or a date and time. */
    public DateFormat getDataFormat() {
        PropTimeTypeEnum timeType = PropTimeTypeEnum.get(timetype);
        return new SimpleDateFormat((timeType == null ? PropTimeTypeEnum.DATETIME : timeType).getPattern());
    }
}
