package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;

/**
 * The member a member tree last went to: its id, name, number and long number.
 */
public class F7Member implements Serializable {
    private long id;
    private String name;
    private String number;
    private String longNumber;

    public F7Member() {
    }

    public F7Member(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
