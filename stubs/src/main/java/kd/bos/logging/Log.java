/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    /** An error with details after its message. */
    default void error(String message, Object... details) {
        StringBuilder text = new StringBuilder(message);
        for (Object d : details) {
            text.append(' ').append(d);
        }
        error(text.toString());
    }
}
