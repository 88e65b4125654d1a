/*
 * Probes a data source's service with one authenticated GET and discards the body. Any response,
 * whatever its status, means online; a connection failure, timeout, malformed address or
 * interruption means offline.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import kd.epm.epbs.common.ds.DatasourceModel;

/**
 * Talks to the multidimensional database service of a data source.
 */
public class OlapManagerHelper {
    /** Whether the service at the data source's address answers (any HTTP answer counts). */
    public static boolean testIsOnline(DatasourceModel model) {
        try {
            // The credentials go as HTTP Basic: "username:password" in UTF-8, Base64-encoded.
            String auth = Base64.getEncoder().encodeToString((model.getUsername() + ":" + model.getPassword()).getBytes(StandardCharsets.UTF_8));
            // URI.create throws IllegalArgumentException on a malformed address, which the catch
            // below reports as offline; three-second limits bound both the connect and the wait
            // for a response.
            HttpRequest request = HttpRequest.newBuilder(URI.create(model.getConnectUrl())).timeout(Duration.ofSeconds(3))
                    .header("Authorization", "Basic " + auth).GET().build();
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build().send(request, HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
