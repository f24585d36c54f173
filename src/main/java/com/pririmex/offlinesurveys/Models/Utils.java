/*
 * Static helpers used across the app for date conversion, survey count bookkeeping, connectivity
 * checks, HTTP calls through OkHttp with TLS 1.2 forced on old Android versions, and file handling
 * such as downloads, MD5, unzip and recursive delete. The three download helpers each build a
 * fresh client through getOkHttpTls12Client, which passes through enableTls12OnPreLollipop.
 * getDataFromUrl and getDataFromUrlWithJSONContent hand the response to parseURLResponse, which
 * reads the body with convertStreamToString and turns error statuses into APIException. unzip
 * relies on resolveZipEntry to keep each entry inside the target directory. No state is kept
 * between calls; updateCounts reads and writes the survey through QApplication.database.
 */
package com.pririmex.offlinesurveys.Models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.pririmex.offlinesurveys.QFramework.APIException;
import com.pririmex.offlinesurveys.QFramework.QLog;
import com.pririmex.offlinesurveys.util.Tls12SocketFactory;
import com.pririmex.offlinesurveys.util.UserAgentInterceptor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Utils {

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" text that calToFormattedString produces, in the device's
     * default time zone. A null input gives null. Text that does not parse is logged, and the
     * returned calendar keeps the current time from Calendar.getInstance.
     */
    public static Calendar convertToCal(String dbCalendar) {
        if (dbCalendar != null) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                calendar.setTime(format.parse(dbCalendar));
            } catch (ParseException e) {
                QLog.printError(e);
            }
            return calendar;
        }


        return null;
    }

    /**
     * The argument is used as milliseconds since the epoch, which is what setTimeInMillis takes.
     */
    public static Calendar unixToCalendar(long unix) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(unix);
        return calendar;
    }

    public static Calendar iso8601ToCal(String iso8601) {
        if (iso8601 != null) {
            // On API 24 and up the X pattern reads a real zone offset such as a trailing Z. Below
            // that, Z is only a literal character, so the time is read in the device's default
            // zone. As in convertToCal, null gives null and a parse failure leaves the current
            // time.
            DateFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US) : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(format.parse(iso8601));
            } catch (ParseException e) {
                QLog.printError(e);
            }

            return calendar;
        } else {
            return null;
        }
    }

    /**
     * The inverse of convertToCal: it uses the same pattern and the default zone, and null in
     * gives null out.
     */
    public static String calToFormattedString(Calendar date) {
        if (date != null) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return fmt.format(date.getTime());
        }
        return null;
    }

    /**
     * Recomputes the counters of a survey from its stored responses. Only the ID of the passed
     * survey is used. The row is reloaded so that the update writes over the current database
     * values.
     */
    public static void updateCounts(Survey survey, boolean fullSync) {
        Survey surveyFromDB = QApplication.database.getSurvey(survey.getSurveyID());
        int pending = 0;
        int partial = 0;
        int uploaded = 0;
        List<Response> responses;
        // A partial sync fetches only unuploaded responses, so no uploaded tally can come from it.
        // For that reason completed uploads are written only when fullSync is true.
        if (fullSync) {
            responses = QApplication.database.getAllResponsesForSurvey(surveyFromDB.getSurveyID());
        } else {
            responses = QApplication.database.getUnuploadedResponsesForSurvey(surveyFromDB.getSurveyID(), false);
        }

        // Previews never count. Example: one finished unuploaded response, one partial unuploaded
        // response and one uploaded response with an ID give pending 1, partial 1 and uploaded 1.
        // An uploaded response without an ID counts in none of them.
        for (Response response : responses) {
            if (!response.isPartial() && !response.isPreview() && !response.isUploaded()) {
                pending++;
            } else if (response.isPartial() && !response.isPreview() && !response.isUploaded()) {
                partial++;

            }
            if (!response.isPreview() && response.isUploaded() && response.getResponseID() != null) {
                uploaded++;
            }
        }


        surveyFromDB.setPendingCount(pending);
        surveyFromDB.setPartialCount(partial);

        if (fullSync) {
            surveyFromDB.setCompletedUploads(uploaded);
        }

        QApplication.database.updateSurvey(surveyFromDB);
    }

    public static boolean isNetworkOnline(Context ctx) {
        return isNetworkOnline(ctx, null);
    }

    /**
     * Without checkUrl, only the active network's connected flag is reported. With a checkUrl, a
     * TCP connection to its host must also succeed within 10 seconds. Any failure, including a URL
     * that does not parse, is logged and gives false. This does blocking network I/O.
     */
    public static boolean isNetworkOnline(Context ctx, String checkUrl) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean gotNetwork = networkInfo != null && networkInfo.isConnected();

        // With a URL given, also verify that its host is reachable
        if (checkUrl != null && gotNetwork) {
            Socket sock = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                // The socket is created unconnected. The connect below opens only the TCP
                // connection, because an SSL socket does not handshake until first use. The check
                // therefore shows reachability, not a working TLS session.
                sock = new Tls12SocketFactory(sf).createSocket();

                URI uri = new URI(checkUrl);
                int port = uri.getPort();
                if (port == -1) {
                    port = "https".equals(uri.getScheme()) ? 443 : 80;
                }
                SocketAddress endpoint = new InetSocketAddress(uri.getHost(), port);
                sock.connect(endpoint, 10000);
                gotNetwork = true;
            } catch (Exception e) {
                QLog.debugLog("Cannot connect to " + checkUrl);
                QLog.printError(e);
                gotNetwork = false;
            } finally {
                // Runs on both success and failure so the probe socket does not stay open; sock
                // may still be null at this point.
                IOUtils.closeQuietly(sock);
            }
        }

        return gotNetwork;
    }

    // Forces TLS 1.2 on API levels below 22
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // Only API levels below 22 are changed; newer levels get the builder back untouched. The
        // same builder instance is returned, so callers may ignore the return value. A failure is
        // logged and leaves the builder with whatever was already set on it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // The sslSocketFactory overload used below needs the platform's single default
                // X509 trust manager. Any other setup is refused and, through the catch, only
                // logged.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }

                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The order sets preference: TLS 1.2 with modern ciphers first, then the broader
                // compatible spec. CLEARTEXT keeps plain http URLs working.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                QLog.debugLog("OkHttpTLSCompat - Error while setting TLS 1.2");
                QLog.printError(exc);
            }
        }

        return client;
    }

    /**
     * Each call adds another UserAgentInterceptor to the builder, so callers pass a fresh builder
     * every time, as every caller here does. The timeout is in seconds and sets only the connect
     * timeout; read and write keep OkHttp's defaults.
     */
    public static OkHttpClient getOkHttpTls12Client(OkHttpClient.Builder builder, long timeout) {
        enableTls12OnPreLollipop(builder);
        builder.addInterceptor(new UserAgentInterceptor());
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        return builder.build();
    }


    /**
     * Performs a synchronous GET that blocks the calling thread. An APIException from
     * parseURLResponse passes through. Any other failure, such as a malformed URL or an I/O error,
     * is logged and gives null.
     */
    public static String getDataFromUrl(String urlString) throws APIException {
        Request request;
        OkHttpClient client;
        String result = null;

        try {
            client = Utils.getOkHttpTls12Client(new OkHttpClient.Builder(), 60);
            request = new Request.Builder().url(urlString).get().build();

            okhttp3.Response response = client.newCall(request).execute();
            result = Utils.parseURLResponse(response);
        } catch (APIException exc) {
            throw exc;
        } catch (Exception e) {
            QLog.printError(e);
        }

        return result;
    }

    /**
     * Posts a single form field. addEncoded sends the name and value as given without
     * form-encoding them, so the caller must pass them already encoded. Errors are handled as in
     * getDataFromUrl.
     */
    public static String getDataFromUrlWithJSONContent(String urlString, String data, String fieldName) throws APIException {
        Request request;
        OkHttpClient client;
        String result = null;

        try {
            client = Utils.getOkHttpTls12Client(new OkHttpClient.Builder(), 60);
            FormBody formBody = new FormBody.Builder()
                    .addEncoded(fieldName, data)
                    .build();

            request = new Request.Builder()
                    .url(urlString)
                    .post(formBody)
                    .build();

            okhttp3.Response response = client.newCall(request).execute();
            result = Utils.parseURLResponse(response);
        } catch (APIException exc) {
            throw exc;
        } catch (Exception e) {
            QLog.printError(e);
        }

        return result;
    }

    /**
     * There are three outcomes. A 200 with a body gives its text. A 403 gives the literal "Invalid
     * Permissions" string rather than an exception. Anything else goes through the JSON branch
     * below.
     */
    public static String parseURLResponse(okhttp3.Response response) throws APIException {
        String result = null;
        try {
            if (response.body() != null && response.code() == 200) {
                InputStream is = response.body().byteStream();
                String output = Utils.convertStreamToString(is);
                if (output != null) {
                    // Line breaks are lost, because convertStreamToString joins lines without
                    // separators.
                    result = output;
                }
            } else if (response.code() == 403) {
                return "Invalid Permissions";
            } else {
                // Any other code is expected to carry a JSON body. The error code is taken from
                // Meta.PririmexErrorCode when present, or else from "error", and is thrown as an
                // APIException. A body that is not JSON is logged and gives null.
                String output = Utils.convertStreamToString(response.body().byteStream());
                JSONObject o = new JSONObject(output);

                String errorCode = "Unknown error";
                // Examples: {"Meta":{"PririmexErrorCode":"E1"}} throws APIException("E1"),
                // {"error":"expired"} throws "expired", and {} keeps "Unknown error".
                if (o.optJSONObject("Meta") == null) {
                    if (o.has("error")) {
                        errorCode = o.optString("error");
                    }
                } else {
                    errorCode = o.optJSONObject("Meta").optString("PririmexErrorCode");
                }

                throw new APIException(errorCode);
            }
        } catch (APIException e) {
            // Rethrown separately so the APIException is not swallowed along with the parse and
            // I/O errors logged below.
            throw e;
        } catch (Exception e) {
            QLog.printError(e);
        }

        return result;
    }

    /**
     * Downloads urlString to the file at location and returns the path. It returns "" when the
     * parent directory cannot be made, the status is not 2xx, or any exception occurs.
     */
    public static String getAsset(String urlString, String location) {
        InputStream input = null;
        OutputStream output = null;

        urlString = urlString.replace("\\", "");

        try {
            File outFile = new File(location);
            File parent = outFile.getParentFile();
            if (!parent.exists()) {
                // mkdirs can return false when the directory was created elsewhere in the
                // meantime; the isDirectory check accepts that case.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    return "";
                }
            }


            OkHttpClient client;
            Request request;

            client = Utils.getOkHttpTls12Client(new OkHttpClient.Builder(), 60);
            request = new Request.Builder().url(urlString).get().build();

            okhttp3.Response response = client.newCall(request).execute();
            // An error status is a failed download, not the asset.
            if (!response.isSuccessful()) {
                response.close();
                return "";
            }

            input = new BufferedInputStream(response.body().byteStream());
            output = new FileOutputStream(location);

            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
            }

            // Only the returned string is escaped; the file stays on disk under the unescaped
            // name. For example, "/x/a.png?v=2" is saved under that name and returned as
            // "/x/a.png%3Fv=2".
            location = location.replace("?", "%3F");


            return location;
        } catch (Exception e) {
            QLog.printError(e);
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (Exception ignored) {
            }

            try {
                if (input != null)
                    input.close();
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    /**
     * Sizes the buffer by available() and fills it with one read, so the result holds the whole
     * content only if the stream reports and delivers it all at once. Any exception yields the
     * fallback document with version 0.0 rather than null.
     */
    public static String loadJSONFromAsset(InputStream inStream) {
        String json = null;
        try {
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            inStream.close();

            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            json = "{'version': '0.0'}";
        }
        return json;
    }

    /**
     * Reads with the platform default charset and drops line breaks; for example, "a\nb" becomes
     * "ab". The stream is always closed, and a read or close error gives null.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            QLog.printError(e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                QLog.printError(e);
                return null;
            }
        }
        return sb.toString();
    }


    /**
     * Returns the lowercase hex MD5 of the file. It returns null when MD5 is unavailable or the
     * file cannot be opened, and a read error is rethrown as a RuntimeException.
     */
    public static String calculateMD5(String updateFilePath) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            QLog.printError(e);
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(new File(updateFilePath));
        } catch (FileNotFoundException e) {
            QLog.printError(e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0f yields 31 hex
            // digits. "%32s" pads the result to 32 with spaces, which are then turned into zeros.
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                QLog.printError(e);
            }
        }
    }

    /**
     * Extracts each entry under unzipPath and returns true on success. Any error, including an
     * entry that resolveZipEntry rejects, returns false and stops extraction; entries already
     * written stay in place.
     */
    public static boolean unzip(String zipFilePath, String unzipPath) {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                File entryFile = resolveZipEntry(unzipPath, ze.getName());
                if (ze.isDirectory()) {
                    if (!entryFile.isDirectory()) {
                        entryFile.mkdirs();
                    }
                } else {
                    int size;
                    byte[] buffer = new byte[2048];
                    // Parent directories are made here because a zip need not list directory
                    // entries before the files inside them.
                    File unzipFile = entryFile.getParentFile();
                    if (!unzipFile.exists()) {
                        if (!unzipFile.mkdirs()) {
                            Log.e("UpdateManager", "Error creating parent path");
                            zin.close();

                            return false;
                        }
                    }

                    FileOutputStream out = new FileOutputStream(entryFile);

                    while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    // The entry is closed before getNextEntry moves on, and the output file is
                    // closed for each entry.
                    zin.closeEntry();
                    out.close();
                }
            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }
    }

    /**
     * unzipPath is joined to the entry name as plain text, so it is expected to end with a
     * separator. Both paths are made canonical to resolve "..", and the target must then start
     * with the base.
     */
    private static File resolveZipEntry(String unzipPath, String entryName) throws IOException {
        File target = new File(unzipPath + entryName);
        String base = new File(unzipPath).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending a separator keeps a sibling directory from passing the prefix test. With base
        // "/data/out", "/data/outx/f" would match, but with "/data/out/" it does not. An entry
        // that resolves to the base itself is accepted first.
        if ((unzipPath.isEmpty() || unzipPath.endsWith(File.separator)) && !base.endsWith(File.separator)) {
            if (targetPath.equals(base)) {
                return target;
            }
            base = base + File.separator;
        }
        // Example: unzipPath "/data/out/" with entry "../x" resolves to "/data/x", which lacks the
        // "/data/out/" prefix and is rejected.
        if (!targetPath.startsWith(base)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, because a directory must be empty before it can be deleted.
        // The results of delete are ignored.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static String getMessageFromQAPI(Context ctx, String stringVarName, String defaultStringVarName) {
        String message;
        // getIdentifier returns 0 when no string resource has that name; in that case the resource
        // named defaultStringVarName is looked up instead.
        int resId = ctx.getResources().getIdentifier(stringVarName, "string", ctx.getPackageName());
        if (resId > 0) {
            message = ctx.getResources().getString(resId);
        } else {
            resId = ctx.getResources().getIdentifier(defaultStringVarName, "string", ctx.getPackageName());
            message = ctx.getResources().getString(resId);
        }

        return message;
    }

    /**
     * A null URL gives null. HttpUrl.parse returns null for anything that is not a valid http or
     * https URL, and that case is reported as a URISyntaxException. A missing parameter gives
     * null, and a repeated one gives its first value.
     */
    public static String parseURLParameter(String urlStr, String parameter) throws URISyntaxException {
        if (urlStr == null)
            return null;

        HttpUrl url = HttpUrl.parse(urlStr);
        if (url == null) {
            throw new URISyntaxException(urlStr, "OkHttp failed to parse URL");
        }

        return url.queryParameter(parameter);
    }

    /**
     * Any non-zero value, negative ones included, is true.
     */
    public static boolean boolVal(int num) {
        return num != 0;
    }


}
