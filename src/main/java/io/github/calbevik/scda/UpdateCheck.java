package io.github.calbevik.scda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks GitHub's releases API for the newest release. Nothing is downloaded or installed. */
final class UpdateCheck {

    private static final String REPOSITORY = "example-user/example-repo";

    /**
     * The latest release as the API's JSON body. The scda.githubApi system property may point
     * the API address at a local server.
     */
    static String fetch(String current) throws IOException {
        String api = System.getProperty("scda.githubApi", "https://api.github.com");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(api + "/repos/" + REPOSITORY + "/releases/latest").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "SCDA-Android/" + current);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("GitHub answered " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) body.write(buffer, 0, count);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The release's tag_name, or null when the answer names none. */
    static String newest(String body) {
        try {
            return new JSONObject(body).optString("tag_name", null);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Unreadable release answer", error);
        }
    }

    /** Compares dotted version numbers, a leading "v" ignored. An unknown current is older. */
    static boolean isNewer(String latest, String current) {
        if (current == null) return true;
        String[] a = latest.replaceFirst("^v", "").split("\\.");
        String[] b = current.replaceFirst("^v", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = Integer.compare(number(a, i), number(b, i));
            if (difference != 0) return difference > 0;
        }
        return false;
    }

    /** The leading digits of one dotted part; a missing part counts as 0, as in 1.2 = 1.2.0. */
    private static int number(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String page(String tag) {
        return "https://github.com/" + REPOSITORY + "/releases/tag/" + tag;
    }
}
