/*
 * Sends one signed JSON POST to the cloud and turns the answer into an HttpResult for a listener.
 * sendRequestSync builds the path, a random nonce and a timestamp, asks the subclass for scheme,
 * host, bundle id and both signatures, writes the body, then reads and classifies the reply.
 * cancel() may run on another thread while a request blocks; the two share the volatile connection
 * and cancel flag, which decide whether the listener hears the result.
 */
package com.sensetime.senseid.sdk.ocr.quality.common.network;

import com.sensetime.senseid.sdk.ocr.quality.common.type.AbstractContentType;
import com.sensetime.senseid.sdk.ocr.quality.common.type.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one signed request to the cloud and reports its outcome.
 */
public abstract class AbstractHttpUtils {
    /** The cloud's own code for a request it accepted. */
    public static final int CLOUD_OK = 1000;
    /**
     * Used for both the connect and the read timeout, so each of those phases blocks the calling
     * thread for at most about 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Non-null only while a request is in flight, so that cancel() on another thread can reach it;
     * volatile makes the write visible there.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * Reset at the start of every request and set by cancel(); read after the request to decide
     * whether the listener is told.
     */
    private volatile boolean mCanceled;

    public abstract String getCloudSignVersion();

    public abstract String getHost();

    public abstract boolean isHttps();

    public abstract String getBundleId();

    /**
     * sendRequestSync gives this and getSignatureExtra the same nonce and timestamp that it writes
     * into the Authorization header.
     */
    public abstract String getSignature(String apiKey, String apiSecret, String merchantNonce, String timestamp,
                                        String httpMethod, String path);

    public abstract String getSignatureExtra(String apiKey, String apiSecret, String merchantNonce, String timestamp,
                                             String httpMethod, String path, String body);

    /**
     * POSTs the request to the host, on the path that pathParts make, on the calling thread, and
     * reports one result to the listener unless cancel() stopped it. The Authorization header carries
     * the key, nonce, timestamp and signature; X-Signature-Extra signs the path as well.
     */
    public void sendRequestSync(HttpListener listener, String apiKey, String apiSecret, String info,
                                String certSha1, String sdkName, String sdkVersion, AbstractContentType content,
                                String... pathParts) {
        mCanceled = false;
        // For example, parts "v1" and "ocr" give "/v1/ocr"; with no parts the path is just "/".
        String path = "/" + String.join("/", pathParts);
        // %016x on a long prints 16 hex digits, zero-padded, with negative values in two's
        // complement, so every nonce has the same length.
        String nonce = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
        // Seconds since the epoch, not milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HttpResult result;
        try {
            JSONObject body = new JSONObject();
            body.put("info", info);
            body.put("cert_sha1", certSha1);
            body.put("bundle_id", getBundleId());
            body.put("sdk_name", sdkName);
            body.put("sdk_version", sdkVersion);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection connection = (HttpURLConnection) new URL(
                    (isHttps() ? "https://" : "http://") + getHost() + path).openConnection();
            // Published before any I/O, so cancel() can disconnect during the connect, the write
            // or the read.
            mConnection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "key=" + apiKey + ",timestamp=" + timestamp
                    + ",nonce=" + nonce + ",signature="
                    + getSignature(apiKey, apiSecret, nonce, timestamp, "POST", path)
                    + ",sign_version=" + getCloudSignVersion());
            connection.setRequestProperty("X-Signature-Extra",
                    getSignatureExtra(apiKey, apiSecret, nonce, timestamp, "POST", path, null));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null;
            // read() then gives "".
            String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Stays -1 when the body is not JSON or has no "code" field.
            int cloudCode = -1;
            try {
                cloudCode = new JSONObject(answer).optInt("code", -1);
            } catch (JSONException ignored) {
            }
            // Both conditions must hold. HTTP 200 with cloud code 1001 counts as a server error,
            // and so does HTTP 500 even with code 1000.
            ResultCode code = status == HttpURLConnection.HTTP_OK && cloudCode == CLOUD_OK
                    ? ResultCode.OK : ResultCode.STID_E_SERVER_ERROR;
            result = new HttpResult(code, status, cloudCode, answer, connection.getHeaderFields());
        } catch (IOException | JSONException e) {
            // Covers connect, write and read failures, including the one a cancel's disconnect
            // causes; no answer came, so status and cloud code are -1.
            result = new HttpResult(ResultCode.STID_E_NETWORK_ERROR, -1, -1, null, null);
        } finally {
            // Cleared in finally, so a later cancel() never disconnects a request that has already
            // ended.
            mConnection = null;
        }
        // When cancel() ran, the result is dropped and the listener is never called.
        if (!mCanceled) {
            listener.onFinished(result);
        }
    }

    /**
     * Stops the request in flight, if there is one; its listener then hears nothing.
     */
    public void cancel() {
        // A local copy is used because the request thread may clear the field between the null
        // check and the disconnect.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            // The flag is set before disconnecting, so the IOException that the disconnect causes
            // is not reported.
            mCanceled = true;
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read() returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Always decodes as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
