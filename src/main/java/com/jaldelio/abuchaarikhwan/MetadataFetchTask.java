package com.jaldelio.abuchaarikhwan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the stats of a live stream from its server's SHOUTcast v1 page
 * {@code scheme://host:port/7.html}, whose body is
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * <p>
 * On failure the callback gets {@code onMetadataError(uri, code)} with the stream's uri, then
 * {@code onMetadataLoaded(MediaItem.empty())}. Codes: {@link #ERROR_NOT_STATS} the page is not a
 * stats page, {@link #ERROR_HTTP} the server answered with an error status, {@link #ERROR_IO} the
 * page could not be read.
 */
public class MetadataFetchTask extends TrackInfoTask<String, MediaItem> {

    public interface AudioLoadCallback {

        void onMetadataLoaded(MediaItem item);

        void onMetadataError(String uri, int code);
    }

    static final int ERROR_NOT_STATS = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_HTTP = -3;

    // A SHOUTcast v1 server sends its stream instead of 7.html to clients that are not browsers.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioLoadCallback callback;
    private String uri;
    /**
     * Set together with a null result in doInBackground and read in onPostExecute.
     */
    private int errorCode;

    public MetadataFetchTask(AudioLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaItem doInBackground(String... uris) {
        uri = uris[0];
        try {
            // A malformed URI throws MalformedURLException, an IOException, and is reported as
            // ERROR_IO.
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // 10 seconds each for connecting and reading, so a silent server still ends the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                StringBuilder html = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    html.append(line).append('\n');
                }
                MediaItem item = parse(html.toString());
                if (item == null) errorCode = ERROR_NOT_STATS;
                return item;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    /**
     * The stats in a 7.html page, or null when the page does not hold them. The song title is
     * everything after the sixth comma, so it may hold commas itself.
     */
    private static MediaItem parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) return null;
        // With a limit of 7, the seventh field keeps any further commas. For example,
        // "12,1,40,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields means the page is not a stats page.
        if (fields.length < 7) return null;
        MediaItem item = new MediaItem();
        try {
            item.currentListeners = Integer.parseInt(fields[0].trim());
            item.status = Integer.parseInt(fields[1].trim());
            item.peakListeners = Integer.parseInt(fields[2].trim());
            item.maxListeners = Integer.parseInt(fields[3].trim());
            item.uniqueListeners = Integer.parseInt(fields[4].trim());
            item.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Not trimmed, unlike the numeric fields.
        item.streamTitle = fields[6];
        return item;
    }

    @Override
    protected void onPostExecute(MediaItem item) {
        // The error always reaches the callback before the empty item.
        if (item == null) {
            callback.onMetadataError(uri, errorCode);
            item = MediaItem.empty();
        }
        callback.onMetadataLoaded(item);
    }
}
