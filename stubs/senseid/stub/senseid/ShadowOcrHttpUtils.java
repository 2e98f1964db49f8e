// Stand-in for the ID-card SDK's native signing (its code can't be had): the Robolectric shadow of
// OcrHttpUtils' native methods, registered in robolectric.properties. The signature is an
// HMAC-SHA256 of the arguments, keyed with the API secret.
package stub.senseid;

import com.sensetime.senseid.sdk.ocr.quality.network.OcrHttpUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(OcrHttpUtils.class)
public class ShadowOcrHttpUtils {

    @Implementation
    public static String nativeGetBundleId() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    @Implementation
    public static String nativeGetSignature(String apiKey, String apiSecret, String merchantNonce, String timestamp,
                                            String httpMethod, String body, String cloudSignVersion) {
        String text = String.join("\n", apiKey, merchantNonce, timestamp, httpMethod,
                body == null ? "" : body, cloudSignVersion);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
