package com.draratro.pmo.pmoa.pmolib.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds OAuth 1.0 HMAC-SHA1 Authorization header values and lowercase hex MD5 digests.
 */
public class OAuthUtil {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * Base string is METHOD&enc(url)&enc(k=v&k=v...), with the percent-encoded pairs of params
     * and of the url's query sorted by key, then value. params must be non-empty, or
     * substring(0, -1) throws.
     */
    private static String getSignature(String method, String url,
            String consumer_secret, String token_secret,
            Map<String, String> params) throws Exception {
        // params
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(new String[] { percentEncode(param.getKey()), percentEncode(param.getValue()) });
        }
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq >= 0 ? pair.substring(0, eq) : pair;
                String v = eq >= 0 ? pair.substring(eq + 1) : "";
                pairs.add(new String[] { percentEncode(URLDecoder.decode(k, "UTF-8")),
                        percentEncode(URLDecoder.decode(v, "UTF-8")) });
            }
            url = url.substring(0, q);
        }
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder ps = new StringBuilder();
        for (String[] pair : pairs) {
            ps.append(pair[0]);
            ps.append("=");
            ps.append(pair[1]);
            ps.append("&");
        }
        String paramsString = ps.substring(0, ps.length() - 1).toString();

        // signature-base-string
        String signatureBase = method + "&" +
                percentEncode(url) + "&" +
                percentEncode(paramsString);

        // signature-key
        String key = consumer_secret + "&";
        // With no token secret the key stays "consumer_secret&", keeping the trailing ampersand.
        if (token_secret != null) {
            key += token_secret;
        }

        String signature = calculateHMAC(signatureBase, key);

        return signature.substring(0, signature.length());
    }

    private static String percentEncode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Create parameters for http header authorization.
     *
     * @param consumer_key
     *            Consumer key.
     * @param token_key
     *            Access token key.
     */
    private static Map<String, String> generateOAuthParams(String method,
            String url, String consumer_key, String consumer_secret,
            String token_key, String token_secret) throws Exception {

        // LinkedHashMap keeps insertion order. Keys go in by ascending name, and that order is
        // used in the header.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("oauth_consumer_key", consumer_key);
        params.put("oauth_nonce", UUID.randomUUID().toString()
                .toUpperCase(Locale.ENGLISH));
        params.put("oauth_signature_method", "HMAC-SHA1");
        // Milliseconds to whole seconds, e.g. 12345678 ms gives "12345".
        params.put("oauth_timestamp", Long.toString(new Date().getTime() / 1000));
        if (token_key != null) {
            params.put("oauth_token", token_key);
        }
        params.put("oauth_version", "1.0");

        // signature
        params.put("oauth_signature", URLEncoder.encode(
                getSignature(method, url, consumer_secret, token_secret,
                        params), "UTF-8"));

        // The signature was computed from params before its own entry was put, so it never covers
        // itself. It is URL-encoded so base64 '+', '/' and '=' survive inside the quoted header
        // value.
        return params;
    }

    /**
     * Returns "<tokenType> <access_token>", e.g. "Bearer abc". Returns null when tokenType is null
     * or empty; access_token is not checked.
     */
    public static String getAuthorizationHeaderValue(String tokenType, String access_token) throws Exception {
        String value = null;

        if (TextUtils.isEmpty(tokenType) == false) {
            String authHeaderValue = "";

            authHeaderValue += (tokenType + " ");
            authHeaderValue += access_token;

            value = authHeaderValue;
        }
        return value;
    }

    public static String getAuthorizationHeaderValue(String method, String url,
            String consumer_key, String consumer_secret,
            String token_key, String token_secret) throws Exception {
        String authHeaderValue = "OAuth ";
        // Locale.ENGLISH makes the uppercasing independent of the device locale, so "get" always
        // becomes "GET" in the base string.
        Map<String, String> params = generateOAuthParams(method.toUpperCase(Locale.ENGLISH), url,
                consumer_key, consumer_secret, token_key, token_secret);
        StringBuilder av = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            av.append(param.getKey());
            av.append("=\"");
            av.append(param.getValue());
            av.append("\",");
        }
        // Result reads OAuth k1="v1",k2="v2" with the last comma dropped.
        return authHeaderValue
                + av.substring(0, av.length() - 1).toString();
    }

    /**
     * A 20-byte HMAC-SHA1 gives 28 base64 chars, and NO_WRAP keeps them on one line. Any failure
     * is rethrown as a SignatureException without the cause.
     */
    private static String calculateHMAC(String data, String key)
            throws Exception {

        try {

            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
                    HMAC_SHA1_ALGORITHM);

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // base64-encode the hmac
            String result = new String(Base64.encode(rawHmac, Base64.NO_WRAP));

            return result;

        } catch (Exception e) {
            throw new SignatureException();
        }
    }

    /**
     * Returns the lowercase hexadecimal representation of the specified
     * array of bytes.
     *
     * @param data The array of byte type data to convert into string
     * @return A string of two hex digits per byte
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (byte aData : data) {
            // The byte is sign-extended by the shift and the mask keeps one nibble. For 0xAB the
            // high nibble 10 gives 'a' and the low nibble 11 gives 'b', so the output is "ab".
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((halfbyte >= 0) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));

                halfbyte = aData & 0x0F;
                two_halfs++;
            } while (two_halfs < 2);
        }
        return buf.toString();
    }

    /**
     * Calculate MD5 on the specified string of text.
     *
     * @param text The subject to get hash
     * @return The hashed String
     * @throws java.security.NoSuchAlgorithmException if MD5 is not available
     * @throws java.io.UnsupportedEncodingException if iso-8859-1 is not supported
     */
    public static String MD5(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");

        byte[] md5hash;
        // ISO-8859-1 uses one byte per char, so text.length() equals the byte count. The 16-byte
        // digest becomes 32 hex chars.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        md5hash = md.digest();

        return convertToHex(md5hash);
    }
}
