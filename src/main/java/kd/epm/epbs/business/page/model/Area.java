package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A container of a page (by its key) and the elements made in it.
 */
public class Area implements Serializable {
    private final String key;
    private final List<Element> elementList = new ArrayList<>();

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elementList.add(element);
    }

    public List<Element> getElementListList() {
        return elementList;
    }
}
