/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;

/** Gives a list its rows; it is told the fields the list shows first. */
public class ListDataProvider {
    private List<ListField> listFields = new ArrayList<>();

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getListFields() {
        return listFields;
    }
}
