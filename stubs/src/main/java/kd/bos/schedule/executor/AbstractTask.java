/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled or background task; the runner's task step (or the page that starts it) runs it. */
public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** How far the task is (nobody watches a task run in this process). */
    public void feedbackProgress(int percent) {
    }

    public void feedbackProgress(int percent, String message, Map<String, Object> data) {
    }

    /** What the task hands back to whoever started it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
