/*
 * Activates and checks a licence bound to this device. showActivation builds a form whose button
 * checks the code's format and runs activate on a background thread. activate creates a P-256 key
 * pair in the Android keystore, posts the code, product and device public key to the endpoint, and
 * stores the returned token in shared preferences only after verify accepts it. isActive later
 * runs the same verify on the stored token. The token's signature must check against the issuer
 * key, and its claims must name this product and this device key's SHA-256 fingerprint.
 */
package hu.dorlalix.licenc;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Offline device licence driver.
 *
 * Activation sends the code and a device key held in the Android keystore to the
 * licence server over HTTPS; the returned token is checked against the issuer's
 * EC public key and bound to this device's key before it is stored.
 */

public final class GeLicense {
    /**
     * activate and isActive share this preferences file and its "token" entry, and verify needs
     * the keystore alias below, so renaming either loses existing activations.
     */
    private static final String PREFS = "ge-license";
    private static final String ALIAS = "ge-offline-license-v1";
    private final Activity activity;
    private final URL endpoint;
    private final String product;
    private final PublicKey issuer;

    public GeLicense(Activity activity, String baseUrl, String product, String issuer) throws Exception {
        this.activity = activity;
        this.product = product;
        endpoint = new URL(baseUrl + "/api/v1/activate");
        if (!"https".equals(endpoint.getProtocol())) throw new IllegalArgumentException("HTTPS sz\u00fcks\u00e9ges.");
        this.issuer = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(issuer, Base64.DEFAULT)));
    }

    /**
     * Synchronized so two threads cannot both see the alias missing and each generate a key. With
     * create false and no key, getEntry returns null, which verify treats as not licensed.
     */
    private synchronized KeyStore.PrivateKeyEntry deviceKey(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // A key is generated only when absent, so activating again reuses the same key and
        // fingerprint.
        if (create && !ks.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
        return (KeyStore.PrivateKeyEntry) ks.getEntry(ALIAS, null);
    }

    /**
     * Expects "payload.signature", both parts URL-safe Base64, with an ECDSA signature over the
     * decoded payload bytes rather than the text.
     */
    private boolean verify(String token) throws Exception {
        if (token.length() > 2048) return false;
        // The -1 limit keeps trailing empty parts, so "a.b." splits into three and is rejected.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 2) return false;
        byte[] payload = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(issuer);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP))) return false;
        KeyStore.PrivateKeyEntry key = deviceKey(false);
        if (key == null) return false;
        // The device claim is the lowercase hex SHA-256 of the keystore key's encoded public key:
        // 64 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getCertificate().getPublicKey().getEncoded());
        StringBuilder device = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff undoes sign extension: byte 0xAB is -85, and (0xAB >>> 4, 0xB)
            // gives "ab".
            device.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // optInt returns 0 for a missing "v", so a token without a version fails.
        return claims.optInt("v") == 1 && product.equals(claims.optString("app")) &&
                device.toString().equals(claims.optString("device"));
    }

    /**
     * An empty stored value means nothing was ever saved.
     */
    public boolean isActive() {
        String token = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return false;
        try {
            return verify(token);
        } catch (Exception exception) {
            // Malformed Base64, bad JSON or keystore errors all count as not active rather than
            // reaching the caller.
            return false;
        }
    }

    private void activate(String code) throws Exception {
        // The key is created before the request, so the server receives the same key that verify
        // fingerprints afterwards.
        PublicKey publicKey = deviceKey(true).getCertificate().getPublicKey();
        JSONObject json = new JSONObject()
                .put("code", code)
                .put("app", product)
                .put("devicePublicKey", Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
        HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
        try {
            connection.setRequestMethod("POST");
            // The status must come from this endpoint itself; a redirect would show up as a
            // non-200 status and fail.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            // A fixed-length body is sent without chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Only these two cases throw IllegalArgumentException, whose message showActivation
            // displays.
            if (status == HttpURLConnection.HTTP_FORBIDDEN)
                throw new IllegalArgumentException("Ez a k\u00f3d ehhez az alkalmaz\u00e1shoz nem haszn\u00e1lhat\u00f3.");
            if (status == HttpURLConnection.HTTP_CONFLICT)
                throw new IllegalArgumentException("Minden k\u00e9sz\u00fcl\u00e9khely foglalt. Telefoncser\u00e9hez keresd az \u00fcgyf\u00e9lszolg\u00e1latot.");
            // Any other failure becomes an IOException, which the UI reports with its generic
            // message.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Sikertelen aktiv\u00e1l\u00e1s.");
            JSONObject response;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                // Responses larger than 4 KiB are rejected
                for (int read; (read = input.read(chunk)) != -1;) {
                    // The check runs before writing, so the buffer never exceeds 4096 bytes: 4000
                    // buffered plus a 1024-byte read throws.
                    if (buffer.size() + read > 4096) throw new IOException("Hib\u00e1s v\u00e1lasz.");
                    buffer.write(chunk, 0, read);
                }
                response = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
            // A missing token throws JSONException, which surfaces as the generic error.
            String token = response.getString("token");
            if (!verify(token)) throw new SignatureException("Hib\u00e1s licenc.");
            // commit writes synchronously, so a failed save surfaces as an error instead of being
            // lost.
            if (!activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString("token", token).commit())
                throw new IOException("A licenc ment\u00e9se sikertelen.");
        } finally {
            // Runs on every path, including the early status errors.
            connection.disconnect();
        }
    }

    public void showActivation() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels: at density 2.75 this is 66 px.
        int p = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);
        TextView heading = new TextView(activity);
        heading.setText("Alkalmaz\u00e1s aktiv\u00e1l\u00e1sa");
        heading.setTextSize(24);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint("E-mailben kapott aktiv\u00e1l\u00f3k\u00f3d");
        Button button = new Button(activity);
        button.setText("Aktiv\u00e1l\u00e1s");
        TextView status = new TextView(activity);
        // Status changes are announced by accessibility services without interrupting them.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setText("Az els\u0151 aktiv\u00e1l\u00e1shoz internetkapcsolat sz\u00fcks\u00e9ges.");
        root.addView(heading);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(field, -1, -2);
        root.addView(button);
        root.addView(status);
        activity.setContentView(root);
        button.setOnClickListener(clicked -> {
            String code = field.getText().toString().trim();
            // Whitespace and hyphens are ignored only for this check; the trimmed code is sent
            // with them, so "0123-4567-…" passes and is posted with its hyphens.
            if (!code.replaceAll("[\\s-]", "").matches("[0-9A-Fa-f]{32}")) {
                status.setText("Ellen\u0151rizd az aktiv\u00e1l\u00f3k\u00f3dot.");
                return;
            }
            // Disabling the button stops a second activation from starting while one is running.
            button.setEnabled(false);
            status.setText("Aktiv\u00e1l\u00e1s folyamatban\u2026");
            new Thread(() -> {
                // The generic message remains for every exception other than
                // IllegalArgumentException.
                String error = "Az aktiv\u00e1l\u00e1s sikertelen. Ellen\u0151rizd az internetkapcsolatot, \u00e9s pr\u00f3b\u00e1ld \u00fajra.";
                try {
                    activate(code);
                    error = null;
                } catch (IllegalArgumentException exception) {
                    error = exception.getMessage();
                } catch (Exception ignored) {
                }
                // A final copy is needed because the lambda cannot capture the reassigned error.
                String result = error;
                activity.runOnUiThread(() -> {
                    // The activity may have closed during the network call, and its views must not
                    // be touched then.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // On success the activity restarts and the new state is picked up; on failure
                    // the button is enabled again for a retry.
                    if (result == null) activity.recreate();
                    else {
                        status.setText(result);
                        button.setEnabled(true);
                    }
                });
            }, "ge-license").start();
        });
    }
}
