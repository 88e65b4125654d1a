/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

/** The data of a list page being packaged for the browser. */
public class ListModel {
    private final String entityId;

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
