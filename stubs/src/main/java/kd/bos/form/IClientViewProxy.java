/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

/** Actions sent to the browser. */
public interface IClientViewProxy {
    void addAction(String action, Object param);
}
