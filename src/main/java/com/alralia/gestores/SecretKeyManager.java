package com.alralia.gestores;

import android.content.Context;

import com.psapp_pbenicassim.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The key the server asks for in every old-API call ("secretKey", "sha"): the SHA-256 of the app's
 * SECRET_KEY setting, alone or followed by the id of the centre the call is about.
 */
public class SecretKeyManager {

    public enum KeyScope {
        EspecificaCentro
    }

    private final KeyScope scope;
    private final String secret;

    public SecretKeyManager(KeyScope scope, Context context) {
        this.scope = scope;
        this.secret = context.getString(R.string.SECRET_KEY);
    }

    public String getSecretKey() {
        return sha256(secret);
    }

    public String getSecretKey(int installationId) {
        // The id is appended as decimal text, so for centre 1234 the hash covers SECRET_KEY
        // followed by "1234".
        return sha256(secret + installationId);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, negative bytes included, giving 64
                // characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
