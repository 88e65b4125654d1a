package kd.epm.epbs.common.user;

/**
 * The memory of a page that remembers nothing: it counts as empty, so no value is restored or saved.
 */
public class EmptyDefaultUserMemoryBean extends UserMemoryBean {
    public EmptyDefaultUserMemoryBean() {
        super(new UserMemoryProp(new UserMemoryProp.Tree("", "")), 0L);
    }
}
