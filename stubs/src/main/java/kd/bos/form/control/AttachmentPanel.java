/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** A panel of uploaded files: each has a name and an address. */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener l) {
        listeners.add(l);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploads a file; the listeners get its entry (a map with "name" and "url"). */
    public void upload(String name, String url) {
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        a.put("url", url);
        attachments.add(a);
        UploadEvent e = new UploadEvent(this, new Object[]{a});
        new ArrayList<>(listeners).forEach(l -> l.upload(e));
    }

    /** The user removes the file of this name, or all files when name is null; the listeners' afterRemove gets their entries. */
    public void remove(String name) {
        Object[] removed = attachments.stream().filter(a -> name == null || name.equals(a.get("name"))).toArray();
        attachments.removeAll(java.util.Arrays.asList(removed));
        UploadEvent e = new UploadEvent(this, removed);
        new ArrayList<>(listeners).forEach(l -> l.afterRemove(e));
    }
}
