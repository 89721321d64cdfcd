package org.nornevo.net.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UrlFetcher {
    private static final String TAG="a";
    /**
     * Converts the contents of an InputStream to a String.
     */
    private String readStream(InputStream stream) {

        // Uses the platform default charset, since no charset is given to the reader.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();

        String inputString;
        try {
            while ((inputString = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a '\n' back; the result always
                // ends with '\n' unless it is empty.
                builder.append(inputString).append('\n');
            }
        } catch (IOException e) {
            // A read failure gives null, as fetch does for its other failures, so a cut-off body
            // is not taken for the whole.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing the outer stream also closes the buffered connection stream that fetch
                // passes in.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Fetches the body of the URL with a GET request and
     * returns it as a String, or null on failure.
     */
    public String fetch(final String urlString) {

        try {
            URL url = new URL(urlString);
            HttpURLConnection httpConn = (HttpURLConnection) url
                    .openConnection();
            httpConn.setRequestMethod("GET");

            // getInputStream throws IOException for HTTP error statuses, so only successful
            // responses reach readStream; error bodies are never read.
            InputStream stream = new BufferedInputStream(
                    httpConn.getInputStream());

            return readStream(stream);

        } catch (MalformedURLException e) {

            Log.e(TAG,
                    "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {

            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {

            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {

            // Catches runtime failures such as a null urlString, so callers only ever see null,
            // never an exception.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return null;
    }


}
