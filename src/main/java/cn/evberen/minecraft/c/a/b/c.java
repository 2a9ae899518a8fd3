package cn.evberen.minecraft.c.a.b;

import cn.evberen.minecraft.c.a.a.c.w;
import cn.evberen.minecraft.c.a.a.i.ah;
import cn.evberen.minecraft.c.a.a.i.aj;
import cn.evberen.minecraft.c.a.a.i.ak;
import cn.evberen.minecraft.c.a.a.i.an;

import java.io.Closeable;
import java.io.IOException;

public class c extends an implements ak
{
    /**
     * Stored without a null check, so a null source fails only on first use.
     */
    b h;

    public c(b factory)
    {
        this.h = factory;
    }

    @Override
    public <T extends Closeable> T a(String authority, int connectTimeout, w properties, int readTimeout)
    {
        // The socket is kept in the inherited field and returned through an unchecked cast, so the
        // caller's T must accept a Socket; readTimeout is not passed on.
        this.c = h.a(authority, connectTimeout, properties.b());
        return (T)this.c;
    }

    @Override
    public <T extends Closeable> T a(aj connectionPool, ah route, cn.evberen.minecraft.c.a.a.g.c context) throws IOException
    {
        // Delegates unchanged to the superclass.
        return super.a(connectionPool, route, context);
    }

    @Override
    public void a()
    {
        // forwards to the wrapped source's b()
        this.h.b();
    }

    @Override
    public void b()
    {
        // forwards to the wrapped source's a()
        this.h.a();
    }
}
