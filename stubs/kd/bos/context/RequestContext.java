// Stand-in for the platform's request context: the host sets the current request's tenant.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String tenantCode;

    public RequestContext(String tenantId, String tenantCode) {
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }
}
