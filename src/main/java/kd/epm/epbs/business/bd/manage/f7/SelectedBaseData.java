package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

/**
 * A base-data record picked in a selector.
 */
public class SelectedBaseData implements Serializable {
    private Long id;
    private String name;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
