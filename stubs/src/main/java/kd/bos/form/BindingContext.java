/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

/** What a control binds its data to: the page's data entity. */
public class BindingContext {
    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
