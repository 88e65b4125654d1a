/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.context;

/** Who makes the request: user, tenant and account. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    /** The context of this request, made when there is none. */
    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(host.Session.userId());
    }

    public long getCurrUserId() {
        return host.Session.userId();
    }

    public String getTenantCode() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }
}
