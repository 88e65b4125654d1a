/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.exception;

/** A business error whose message is meant for the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
