/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity;

/** The main type of a base-data entity. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
