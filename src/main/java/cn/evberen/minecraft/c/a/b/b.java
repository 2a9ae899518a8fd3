package cn.evberen.minecraft.c.a.b;

import java.net.Socket;
import java.util.Properties;

/**
 * Legacy socket source adapted by {@link c}.
 */
@Deprecated
public interface b
{
    /**
     * c calls both no-argument methods only for their effect and discards the sockets they return.
     */
    Socket a();

    Socket b();

    /**
     * Create a Socket.
     *
     * @param authority Target address
     * @param connectTimeout Numeric connection setting passed through unchanged.
     * @param properties The connection properties.
     * @return the created socket
     */
    Socket a(String authority, int connectTimeout, Properties properties);
}
