package app.idcard.quality.internal.ocr.core.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the cloud's encrypted_json: Base64 of a 12-byte IV followed by AES-128-GCM cipher text,
 * keyed with the first 16 bytes of SHA-256 over the API key, ':' and the secret.
 */
public final class SecurityDecryptor {
    private SecurityDecryptor() {
    }

    public static String decrypt(String apiKey, String apiSecret, String data) throws GeneralSecurityException {
        byte[] raw = Base64.decode(data, Base64.NO_WRAP);
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                new GCMParameterSpec(128, raw, 0, 12));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }
}
