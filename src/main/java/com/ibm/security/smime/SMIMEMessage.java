package com.ibm.security.smime;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A serialized RFC822/MIME message, as SMIMESender writes it: its header lines, a blank line and
 * its body. When the message, or one part of a multipart message, is an
 * application/(x-)pkcs7-mime or application/(x-)pkcs7-signature part, the PKCS #7 ContentInfo
 * it carries in Base64 is found.
 */
public final class SMIMEMessage {

    private byte[] message;
    private byte[] contentInfoBytes;
    private String provider;

    /**
     * Constructs the message from its bytes.
     *
     * @param message the serialized message
     * @param provider the provider name, or null
     * @exception IOException if a PKCS #7 part holds text that is not Base64
     */
    public SMIMEMessage(byte[] message, String provider) throws IOException {
        // Copied so that later changes to the caller's array do not change the message.
        this.message = message.clone();
        this.provider = provider;
        contentInfoBytes = findContentInfo(text(message));
    }

    private static String text(byte[] bytes) {
        try {
            // ISO 8859-1 maps each byte to one char and back, so the Base64 body can later be
            // turned back into the same bytes.
            return new String(bytes, "8859_1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** The DER bytes of the first PKCS #7 part of an entity (headers and body), or null. */
    private static byte[] findContentInfo(String entity) throws IOException {
        // Line ends are normalised to LF so that one "\n\n" finds the end of the headers.
        String normalized = entity.replace("\r\n", "\n");
        int end = normalized.indexOf("\n\n");
        // With no blank line the whole entity counts as headers and the body is empty.
        String headers = end < 0 ? normalized : normalized.substring(0, end);
        String body = end < 0 ? "" : normalized.substring(end + 2);
        String contentType = header(headers, "content-type");
        if (contentType == null) {
            return null;
        }
        String type = contentType.toLowerCase();
        if (type.startsWith("application/pkcs7-") || type.startsWith("application/x-pkcs7-")) {
            // The rest of the body is decoded as Base64; the first pkcs7 part found ends the
            // search, nested or not.
            return new BASE64Decoder().decodeBuffer(new ByteArrayInputStream(body.getBytes("8859_1")));
        }
        if (type.startsWith("multipart/")) {
            String boundary = parameter(contentType, "boundary");
            if (boundary == null) {
                return null;
            }
            // Splitting on LF, "--" and the boundary leaves the preamble in parts[0], which the
            // loop skips.
            String[] parts = body.split("\n--" + java.util.regex.Pattern.quote(boundary));
            for (int i = 1; i < parts.length; i++) {
                // A part starting with "--" follows the closing delimiter "--boundary--", so later
                // text is epilogue.
                if (parts[i].startsWith("--")) {
                    break;
                }
                // Drops the rest of the delimiter line; with no LF, indexOf gives -1 and the whole
                // part is kept. Nested multiparts are searched depth-first.
                byte[] found = findContentInfo(parts[i].substring(parts[i].indexOf('\n') + 1));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The value of a header, its continuation lines joined, or null. */
    private static String header(String headers, String name) {
        String[] lines = headers.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Matching is case-insensitive on the line, so the name must be passed in lower case.
            // The first matching header wins.
            if (lines[i].toLowerCase().startsWith(name + ":")) {
                String value = lines[i].substring(name.length() + 1);
                while (i + 1 < lines.length && (lines[i + 1].startsWith(" ") || lines[i + 1].startsWith("\t"))) {
                    // Continuation lines are appended with their leading whitespace; for example
                    // "Content-Type: multipart/signed;" then "\tboundary=b1" gives
                    // "multipart/signed;\tboundary=b1".
                    value += lines[++i];
                }
                return value.trim();
            }
        }
        return null;
    }

    /** The value of a parameter of a header value, its quotes removed, or null. */
    private static String parameter(String value, String name) {
        String[] params = value.split(";");
        // Starts at 1 because params[0] is the media type itself.
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            if (param.toLowerCase().startsWith(name + "=")) {
                String v = param.substring(name.length() + 1).trim();
                // Quotes are removed only when the value both starts and ends with one; for
                // example "\"b1\"" gives b1, and a lone quote is returned as is.
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    /** Returns the serialized message. */
    public byte[] getBytes() {
        return message.clone();
    }

    /** Returns the DER encoding of the PKCS #7 ContentInfo that the message carries, or null. */
    public byte[] getContentInfoBytes() {
        return contentInfoBytes == null ? null : contentInfoBytes.clone();
    }

    /**
     * Returns the PKCS #7 ContentInfo that the message carries, or null.
     *
     * @exception IOException if it cannot be decoded
     */
    public ContentInfo getContentInfo() throws IOException {
        // A new ContentInfo is decoded on every call, using the message's provider.
        return contentInfoBytes == null ? null : new ContentInfo(contentInfoBytes, provider);
    }
}
