/*
 * Talks to a remote document service over HTTP to list the documents under a path and to download
 * a named document onto the device. Host and configuration id come from the default shared
 * preferences, where 'config' falls back to "-1". The request URLs are built by
 * createDocumentsListURL or createPresignedRequestURL and fetched by performGetRequest with a
 * bearer token. download first calls the get endpoint and uses its response text as the file URL.
 * It then fetches that URL and passes the stream to saveFileToMediaStore, which writes the file to
 * the Downloads collection on Android 10 and above or to an app-private folder on older versions.
 */
package omd.android.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DocumentService {

    // Method to get documents list
    public static String getDocumentsList(Context context, String path, String token) {
        // Any exception while reading preferences or building the URL makes this return null
        // instead of propagating. performGetRequest also returns null on I/O failure, so callers
        // must treat null as no list.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String config = sharedPreferences.getString("config", "-1");

            // Fetch the API host
            String apiHost = sharedPreferences.getString("host", null);
            URL url = createDocumentsListURL(apiHost, config, path);

            // performGetRequest adds the Authorization header only for a non-empty value, and
            // "Bearer " plus the token is never empty, so the header is always sent here.
            return performGetRequest("Bearer " + token, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the list call, failures propagate here. A status other than 200 throws an IOException
     * that carries the code.
     */
    public static Uri download(Context context, String path, String name, String token) throws Exception {
        String presignedURL = getPresignedURL(context, path, name, token);
        // presignedURL is the whole text body returned by the service's get endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL(presignedURL).openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        Uri fileUri = null;
        // Check if the response code is 200 (HTTP_OK)
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            fileUri = saveFileToMediaStore(context, connection.getInputStream(), name);
        } else {
            // Handle error response
            throw new IOException("Failed to download file: HTTP error code: " + connection.getResponseCode());
        }
        return fileUri;
    }

    // Method to perform the GET request (could be used for both calls)
    public static String performGetRequest(String token, URL url) {
        // Each line is read without its terminator and appended with '\n', so a body of "a\r\nb"
        // becomes "a\nb\n". An IOException leaves result null; getInputStream throws one for
        // statuses of 400 and above.
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        String result = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", token);
            }

            // Handle the response
            InputStream inputStream = connection.getInputStream();
            // The reader decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                response.append(line).append("\n");
            }

            result = response.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    // Method to get the document download URL (for documents/get service)
    private static String getPresignedURL(Context context, String path, String name, String token) {
        // Only MalformedURLException is caught here, so other failures propagate to download.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String config = sharedPreferences.getString("config", "-1");

            // Fetch the API host
            String apiHost = sharedPreferences.getString("host", null);
            URL url = createPresignedRequestURL(apiHost, config, path, name);

            return performGetRequest("Bearer " + token, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri saveFileToMediaStore(Context context, InputStream inputStream, String fileName) throws IOException {
        // Chooses the storage by API level: the shared Downloads collection from Android 10 (Q)
        // on, and a folder under the app's files directory before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ (API 29): Use MediaStore API
            ContentResolver resolver = context.getContentResolver();
            Uri downloadUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            // IS_PENDING=1 hides the new entry from other apps while the bytes are written. It is
            // reset to 0 after the copy so the file becomes visible.
            values.put(MediaStore.Downloads.IS_PENDING, 1);

            // If the insert returns null, nothing is written and null is returned to the caller.
            Uri fileUri = resolver.insert(downloadUri, values);
            if (fileUri != null) {
                try (OutputStream outputStream = resolver.openOutputStream(fileUri)) {
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(fileUri, values, null, null);
            }
            return fileUri; // Use `fileUri` for viewing the file
        } else {
            // Android 9 and below: Use Internal Storage
            File downloadsFolder = new File(context.getFilesDir(), "downloads");
            File file = new File(downloadsFolder, fileName);
            // Compares canonical paths to reject names that resolve outside the folder. For
            // example, "../x" resolves to the files directory itself and fails the prefix check.
            // The trailing separator also stops a sibling such as "../downloads2/x" from matching.
            if (!file.getCanonicalPath().startsWith(downloadsFolder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }

            // The folder is created only after the name passes the check, so a rejected name
            // leaves nothing behind.
            if (!downloadsFolder.exists()) {
                downloadsFolder.mkdirs();
            }

            // Write the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            // getUriForFile throws IllegalArgumentException unless a FileProvider registered under
            // the package name as its authority covers this folder.
            return FileProvider.getUriForFile(context, context.getPackageName(), file);
        }
    }

    private static URL createDocumentsListURL(String apiHost, String config, String path) throws MalformedURLException, UnsupportedEncodingException {
        // Plain http is used for one fixed development host or for any host that
        // RefreshManager.isIPAddress accepts; every other host gets https. The path is
        // form-encoded as UTF-8, so "a b/c" becomes "a+b%2Fc", while config is inserted as is.
        if ("dev-server.example".equals(apiHost) ||
                RefreshManager.isIPAddress(apiHost)) {
            return new URL("http://" + apiHost + "/document-service/rs/v1/documents/list?configId=" + config + "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.toString()));
        } else {
            return new URL("https://" + apiHost + "/document-service/rs/v1/documents/list?configId=" + config + "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.toString()));
        }
    }

    /**
     * Uses the same scheme choice as the list URL, with both path and name encoded through
     * encodeQueryParam.
     */
    private static URL createPresignedRequestURL(String apiHost, String config, String path, String name) throws MalformedURLException {
        if ("dev-server.example".equals(apiHost) ||
                RefreshManager.isIPAddress(apiHost)) {
            return new URL("http://" + apiHost + "/document-service/rs/v1/documents/get?configId=" + config + "&path=" + encodeQueryParam(path) + "&name=" + encodeQueryParam(name));
        } else {
            return new URL("https://" + apiHost + "/document-service/rs/v1/documents/get?configId=" + config + "&path=" + encodeQueryParam(path) + "&name=" + encodeQueryParam(name));
        }
    }

    /**
     * UTF-8 is always supported, so the checked exception is rethrown as an unchecked one instead
     * of being declared.
     */
    private static String encodeQueryParam(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
