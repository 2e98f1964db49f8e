// Stand-in for the OCR cloud (it can't be had, and nothing served reads ID-card text from an
// image): an HTTPS server on this machine for the SDK's host, which a hosts file points here. It
// checks the key and both signatures, reads the request's side and images, and answers with the
// card text it was started with, encrypted as the SDK's SecurityDecryptor reads it.
package stub.senseid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OcrCloudStandIn implements Closeable {
    public static final String PATH = "/v2/mobile/ocr/idcard_quality_both";
    public static final int CODE_OK = 1000;
    public static final int CODE_UNAUTHORIZED = 1002;
    public static final String[] VALIDITY_KEYS = {"name", "gender", "address", "idnumber", "authority", "timelimit"};

    private final Map<String, String> mSecrets;
    private final JSONObject mCard;
    private final HttpsServer mServer;

    /**
     * @param secrets each API key's secret
     * @param card    the card's text: {"front": {name, gender, nation, year, month, day, address,
     *                idnumber}, "back": {authority, timelimit}}
     */
    public OcrCloudStandIn(Map<String, String> secrets, JSONObject card) throws IOException, GeneralSecurityException {
        mSecrets = new HashMap<>(secrets);
        mCard = card;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        try {
            Map<String, String> auth = new HashMap<>();
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            for (String part : (header == null ? "" : header).split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    auth.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
            String key = auth.get("key");
            String secret = key == null ? null : mSecrets.get(key);
            // The nonce and timestamp count only as parts of the two signatures: neither is
            // checked for age or for reuse, so a request signed once is accepted again.
            if (secret == null
                    || !sign(auth, key, secret, null).equals(auth.get("signature"))
                    || !sign(auth, key, secret, PATH).equals(exchange.getRequestHeaders().getFirst("X-Signature-Extra"))) {
                answer(exchange, 401, new JSONObject().put("code", CODE_UNAUTHORIZED).put("message", "invalid signature"));
                return;
            }
            JSONObject info = new JSONObject(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("info"));
            int side = info.getInt("side");
            JSONObject text = new JSONObject();
            JSONObject validity = new JSONObject();
            JSONObject result = new JSONObject().put("code", CODE_OK);
            if (side == 1 || side == 0) {
                copy(mCard.optJSONObject("front"), text);
                // The image only has to decode for the type to be "normal"; no card is looked for
                // in it, and the text comes from the card given at start.
                result.put("front_image_type", imageType(info.optString("front_image")));
            }
            if (side == 2 || side == 0) {
                copy(mCard.optJSONObject("back"), text);
                result.put("back_image_type", imageType(info.optString("back_image")));
            }
            // A field is marked valid just by being present in the card text; its value is never
            // checked.
            for (String field : VALIDITY_KEYS) {
                if (text.has(field)) {
                    validity.put(field, true);
                }
            }
            if (text.has("year") && text.has("month") && text.has("day")) {
                validity.put("birthday", true);
            }
            result.put("info", new JSONObject().put("side", side)
                    .put("encrypted_json", encrypt(key, secret.substring(0, 12), text.toString())));
            result.put("validity", validity);
            answer(exchange, 200, result);
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            answer(exchange, 400, new JSONObject(Map.of("code", 1001, "message", String.valueOf(e))));
        }
    }

    private static String sign(Map<String, String> auth, String key, String secret, String path) {
        return ShadowOcrHttpUtils.nativeGetSignature(key, secret, auth.get("nonce"), auth.get("timestamp"), "POST",
                path, auth.get("sign_version"));
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String name = keys.next();
            to.put(name, from.get(name));
        }
    }

    /** "normal" for an image that decodes, "unknown" otherwise. */
    private static String imageType(String encoded) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(encoded))) != null
                    ? "normal" : "unknown";
        } catch (IOException | IllegalArgumentException e) {
            return "unknown";
        }
    }

    private static String encrypt(String apiKey, String secret, String text) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((apiKey + ":" + secret).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
