package id.pritafen.lagubugisoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast stream's {@link TrackMetadata} from the server's /7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song title". On failure the error message is the
 * stream uri.
 */
public class StreamTrackInfoLoader extends ProgressUpdater<String> {

    /**
     * Case-insensitive, so <BODY> also matches. The greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives a stream's metadata, or {@link TrackMetadata#empty()} when there is none. On
     * failure onError gets the stream uri and the code -1 before the empty metadata.
     */
    public interface Listener extends ProgressUpdater.Callback {
        void onTrackMetadata(TrackMetadata metadata);

        void onError(String html, int errorCode);

        @Override
        default void onProgress(int progress) {
        }

        @Override
        default void onError(String message) {
            // Errors still end in one onTrackMetadata call, with the empty metadata, so listeners
            // need only one path to clear their view.
            onError(message, -1);
            onTrackMetadata(TrackMetadata.empty());
        }

        @Override
        default void onResult(Object result) {
            // A result that is not TrackMetadata, null included, becomes the empty metadata.
            onTrackMetadata(result instanceof TrackMetadata ? (TrackMetadata) result : TrackMetadata.empty());
        }
    }

    public StreamTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... streamUris) {
        // Only the first uri is read.
        String streamUri = streamUris[0];
        try {
            // The page sits at the root of the stream's server: scheme://host:port/7.html.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // SHOUTcast v1 serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // readLine drops line breaks, so the lines are joined with no separator.
            StringBuilder html = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line);
                }
            } finally {
                connection.disconnect();
            }
            Matcher body = BODY.matcher(html);
            if (body.find()) {
                // The song title is last and may itself contain commas.
                String[] values = body.group(1).split(",", 7);
                // Fewer than seven fields falls through to failure.
                if (values.length == 7) {
                    // trim allows spaces around the numbers. The title in values[6] is kept
                    // untrimmed.
                    return new TrackMetadata(Integer.parseInt(values[0].trim()),
                            Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                            Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                            Integer.parseInt(values[5].trim()), values[6]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached for no body, too few fields, an I/O error or a bad number. The message is always
        // the stream uri.
        return failure(streamUri);
    }
}
