/* Test helper: a user's browser or API client against the host, with a cookie jar; redirects are not followed. */
package stubs;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.StringJoiner;

public class Browser {
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private final String base;

    public Browser(int port) {
        this.base = "http://localhost:" + port;
    }

    /** Starts the host with the module's settings.properties and the overrides, on a free port. */
    public static Browser host(String... overrides) throws Exception {
        String[] all = new String[overrides.length + 1];
        all[0] = "host.port=0";
        System.arraycopy(overrides, 0, all, 1, overrides.length);
        return new Browser(Host.start(Path.of("settings.properties"), all));
    }

    public HttpResponse<String> get(String url, String... headers) throws Exception {
        return send(HttpRequest.newBuilder(uri(url)).GET(), headers);
    }

    /** Posts a form: name, value, name, value ... */
    public HttpResponse<String> post(String url, String... form) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < form.length; i += 2) {
            body.add(URLEncoder.encode(form[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(url)).POST(HttpRequest.BodyPublishers.ofString(body.toString())),
                "Content-Type", "application/x-www-form-urlencoded");
    }

    /** An authentication API call: the action id (or null) and a JSON body. */
    public HttpResponse<String> api(String flowId, String actionId, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri("/pf-ws/authn/flows/" + flowId))
                .POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json");
        return actionId == null ? send(request) : send(request, "X-Action-Id", actionId);
    }

    private URI uri(String url) {
        return URI.create(url.startsWith("/") ? base + url : url);
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
