/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    /** The error code of a system error with this message. */
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("system", message);
    }
}
