package helpers.inside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP calls of the network providers.
 */
public class HttpHelper {

    /**
     * Sends the parameters, given as name, value, name, value..., in the query of a GET or as the
     * form body of a POST; a null value leaves its name out.
     *
     * @return the body of the answer, of an error answer too
     */
    public static String request(String method, String url, String... parameters) throws IOException {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i + 1] != null) {
                query.append(query.length() == 0 ? "" : "&").append(parameters[i]).append('=')
                        .append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
            }
        }
        boolean post = "POST".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        connection.setRequestMethod(method);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream body = in; ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            body.transferTo(result);
            return result.toString(StandardCharsets.UTF_8);
        }
    }
}
