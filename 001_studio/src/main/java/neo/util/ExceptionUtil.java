package neo.util;

/**
 * Turns any throwable into an unchecked one, for {@code throw ExceptionUtil.launder(t)}.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * @return the throwable itself if it is a runtime exception, else a runtime exception caused
     *         by it.
     * @throws Error if the throwable is an error.
     */
    public static RuntimeException launder(Throwable pThrowable) {
        // Errors are thrown here, never wrapped. The return type only lets a caller write throw
        // launder(t) to end a branch.
        if (pThrowable instanceof Error) {
            throw (Error) pThrowable;
        }
        if (pThrowable instanceof RuntimeException) {
            return (RuntimeException) pThrowable;
        }
        return new RuntimeException(pThrowable);
    }
}
