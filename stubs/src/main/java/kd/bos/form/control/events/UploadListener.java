/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeClickEvent e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
