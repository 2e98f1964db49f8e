/*
 * Sends OCR quality results to a remote HTTPS service, supplying the host, signing version and
 * bundle id that the AbstractHttpUtils base needs through overrides. sendOcrRequest turns the
 * content into a JSON string and derives a hex SHA-1 fingerprint of the calling app's first
 * signing certificate through toHexString. It passes both to the inherited sendRequestSync along
 * with fixed product and version labels. Signatures and the bundle id come from native methods,
 * with the signing version taken from getCloudSignVersion.
 */
package com.sensetime.senseid.sdk.ocr.quality.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sensetime.senseid.sdk.ocr.quality.common.network.AbstractHttpUtils;
import com.sensetime.senseid.sdk.ocr.quality.common.network.HttpListener;
import com.sensetime.senseid.sdk.ocr.quality.common.type.AbstractContentType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class OcrHttpUtils extends AbstractHttpUtils {
    /**
     * Returns null for a null or empty array; otherwise each byte becomes two lowercase hex
     * digits, masked with 0xff so negative bytes print correctly, e.g. bytes {10, -1} give "0aff"
     * and a 20-byte SHA-1 digest gives 40 characters.
     */
    public final String toHexString(final byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return null;
        }

        String resultString = "";
        for (byte b : bytes) {
            resultString += String.format("%02x", b & 0xff);
        }
        return resultString;
    }

    @Override
    public String getCloudSignVersion() {
        return "v2s";
    }

    @Override
    public String getHost() {
        return "v2-auth-api.service.example";
    }

    @Override
    public boolean isHttps() {
        return true;
    }

    @Override
    public String getBundleId() {
        return nativeGetBundleId();
    }

    @Override
    public String getSignature(String apiKey, String apiSecret, String merchantNonce, String timestamp, String httpMethod, String path) {
        return nativeGetSignature(apiKey, apiSecret, merchantNonce, timestamp, httpMethod, null, getCloudSignVersion());
    }

    @Override
    public String getSignatureExtra(String apiKey, String apiSecret, String merchantNonce, String timestamp, String httpMethod, String path, String body) {
        return nativeGetSignature(apiKey, apiSecret, merchantNonce, timestamp, httpMethod, path, getCloudSignVersion());
    }

    /**
     * The JSON body is built before any context check, so content must be non-null even when
     * context is null; certSha1 reaches sendRequestSync as null when the context or its
     * application context is null.
     */
    public void sendOcrRequest(Context context, String apiKey, String apiSecret, AbstractContentType content, long duration, int result, String cardType, HttpListener httpListener) {
        String certSha1 = null;
        String infoString = content.generateContentJson(context, duration, result, "1.6.0").toString();
        PackageInfo packageInfo;
        if (context != null) {
            final Context applicationContext = context.getApplicationContext();
            if (null != applicationContext) {
                PackageManager pm = applicationContext.getPackageManager();
                String packageName = applicationContext.getPackageName();
                int flags = PackageManager.GET_SIGNATURES;
                // SHA-1 fingerprint of the app's signing certificate; left null on any failure
                try {
                    packageInfo = pm.getPackageInfo(packageName, flags);
                    // Only the first signature is fingerprinted; its bytes are parsed as an X.509
                    // certificate, and the certificate's encoded form is what gets hashed.
                    byte[] cert = packageInfo.signatures[0].toByteArray();
                    InputStream input = new ByteArrayInputStream(cert);
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] certDigest = md.digest(c.getEncoded());
                    certSha1 = toHexString(certDigest);
                } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
                }
            }
        }

        sendRequestSync(httpListener, apiKey, apiSecret, infoString, certSha1, "senseid_card_quality",
                "1.6.0", content, "v2", "mobile", "ocr", cardType);
    }

    public static native String nativeGetBundleId();

    /**
     * The last argument lets the native code pick its signing scheme; both signature overrides
     * pass getCloudSignVersion here.
     */
    public static native String nativeGetSignature(String api_key, String api_secret, String merchant_nonce,
                                            String timestamp, String httpMethod, String body, final String cloud_sign_version);
}
