/*
 * Stand-in for the generator of the maker's quick-hash library (com.draratro.sqhash, a native
 * library that no registry serves). Written from the calls in util/SQHashUtil and
 * upload/core/UploadServiceUtil; it hashes the real bytes of the stream in Java.
 *
 * A hash is "FORMAT:ALGORITHM_ID:MAJOR.MINOR:CONTENTS:META", where CONTENTS is the SHA-256 of the
 * stream in hex and META is the stream length as 16 hex digits. Comparisons return 0 when equal,
 * otherwise the bits 1 contents, 2 meta, 4 format, 8 version, 16 algorithm id.
 */
package com.draratro.sqhash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SonyQuickHashGenerator {

    private static final int LIBRARY_MAJOR_VERSION = 1;
    private static final int LIBRARY_MINOR_VERSION = 0;

    private static final String FORMAT = "1";
    private static final int ALGORITHM_ID = 1;
    private static final int ALGORITHM_MAJOR_VERSION = 1;
    private static final int ALGORITHM_MINOR_VERSION = 0;

    private static final int DIFF_CONTENTS = 1;
    private static final int DIFF_META = 2;
    private static final int DIFF_FORMAT = 4;
    private static final int DIFF_VERSION = 8;
    private static final int DIFF_ALGORITHM_ID = 16;

    /** Fields of a parsed hash: format, algorithm id, version, contents, meta. */
    private static final int FIELD_COUNT = 5;

    public String createHash(InputStream in, long length) throws SonyQuickHashException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            int size;
            while ((size = in.read(buffer)) != -1) {
                digest.update(buffer, 0, size);
                total += size;
            }
        } catch (IOException e) {
            throw new SonyQuickHashException(SonyQuickHashException.ERROR_READ, e.toString());
        }
        if (total != length) {
            throw new SonyQuickHashException(SonyQuickHashException.ERROR_READ,
                    "read " + total + " bytes of " + length);
        }
        StringBuilder contents = new StringBuilder();
        for (byte b : digest.digest()) {
            contents.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return FORMAT + ":" + ALGORITHM_ID + ":" + ALGORITHM_MAJOR_VERSION + "." + ALGORITHM_MINOR_VERSION
                + ":" + contents + ":" + String.format(Locale.US, "%016x", length);
    }

    public int compareHash(InputStream in, long length, String hash) throws SonyQuickHashException {
        parse(hash);
        return compareBetweenHash(createHash(in, length), hash);
    }

    public int compareBetweenHash(String hash1, String hash2) throws SonyQuickHashException {
        String[] a = parse(hash1);
        String[] b = parse(hash2);
        int diff = 0;
        if (!a[0].equals(b[0])) {
            diff |= DIFF_FORMAT;
        }
        if (!a[1].equals(b[1])) {
            diff |= DIFF_ALGORITHM_ID;
        }
        if (!a[2].equals(b[2])) {
            diff |= DIFF_VERSION;
        }
        if (!a[3].equals(b[3])) {
            diff |= DIFF_CONTENTS;
        }
        if (!a[4].equals(b[4])) {
            diff |= DIFF_META;
        }
        return diff;
    }

    public int getLibraryMajorVersion() {
        return LIBRARY_MAJOR_VERSION;
    }

    public int getLibraryMinorVersion() {
        return LIBRARY_MINOR_VERSION;
    }

    public int getAlgorithmIdFromHash(String hash) throws SonyQuickHashException {
        return Integer.parseInt(parse(hash)[1]);
    }

    public int getAlgorithmMajorVersionFromHash(String hash) throws SonyQuickHashException {
        return Integer.parseInt(parse(hash)[2].split("\\.")[0]);
    }

    public int getAlgorithmMinorVersionFromHash(String hash) throws SonyQuickHashException {
        return Integer.parseInt(parse(hash)[2].split("\\.")[1]);
    }

    private static String[] parse(String hash) throws SonyQuickHashException {
        String[] fields = hash == null ? new String[0] : hash.split(":", -1);
        if (fields.length != FIELD_COUNT
                || !fields[0].matches("\\d{1,9}")
                || !fields[1].matches("\\d{1,9}")
                || !fields[2].matches("\\d{1,9}\\.\\d{1,9}")
                || !fields[3].matches("[0-9a-f]+")
                || !fields[4].matches("[0-9a-f]{16}")) {
            throw new SonyQuickHashException(SonyQuickHashException.ERROR_INVALID_HASH, "invalid hash: " + hash);
        }
        return fields;
    }
}
