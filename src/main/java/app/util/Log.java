package app.util;

import java.util.function.Supplier;

/**
 * Messages are suppliers, built only when an implementation finds the level enabled.
 */
public interface Log {
    void trace(Supplier<String> message);

    void info(Supplier<String> message);

    void warn(Supplier<String> message);

    void error(Supplier<String> message, Throwable e);
}
