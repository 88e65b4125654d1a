/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.db;

/** Which database a statement runs on (here every route reaches the one store). */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
