/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
