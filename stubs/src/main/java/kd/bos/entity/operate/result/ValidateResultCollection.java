/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The messages of the checks an operation failed. */
public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    private final java.util.HashSet<Object> errorPkIds = new java.util.HashSet<>();

    /** The records the checks refused. */
    public java.util.HashSet<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
