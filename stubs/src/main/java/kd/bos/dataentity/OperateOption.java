/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity;

/** The options given to an operation (the project gives none). */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
