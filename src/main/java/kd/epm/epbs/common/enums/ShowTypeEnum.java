package kd.epm.epbs.common.enums;

/**
 * How a tree node shows its record: by name, by number, or number and name.
 */
public enum ShowTypeEnum {
    NAME, NUMBER, NUMNAME
}
