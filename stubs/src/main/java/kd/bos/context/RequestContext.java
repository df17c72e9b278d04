// Stand-in for the host platform: the current user of the running thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(0));
    private final long userId;
    private final String traceId = UUID.randomUUID().toString();

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
