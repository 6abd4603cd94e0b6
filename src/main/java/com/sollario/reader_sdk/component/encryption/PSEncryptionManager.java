package com.sollario.reader_sdk.component.encryption;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pdftron.pdf.PDFDoc;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts content that the edition data marks as encrypted. This project holds no decryption
 * keys and no source for them, so encrypted content does not open: getDecryptionKey gives null,
 * and decryption then fails. Content that is not encrypted never comes here.
 */
public class PSEncryptionManager {
    private static final String TAG = "PS_" + PSEncryptionManager.class.getSimpleName();

    /**
     * @return the key for a page or edition guid, or null when none is known (always, here).
     */
    public static String getDecryptionKey(String guid) {
        Log.w(TAG, "no decryption key available for " + guid);
        return null;
    }

    /**
     * The page guid in a page URL: its last path segment without the extension
     * (".../pages/abc-1.jpg" gives "abc-1").
     */
    public static String getPageGuidFromUri(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null) {
            return null;
        }
        int dot = segment.lastIndexOf('.');
        return dot > 0 ? segment.substring(0, dot) : segment;
    }

    /**
     * Opens an encrypted page document of the edition. Without the edition's key this fails.
     *
     * @return true when the document can be shown.
     */
    public boolean decryptPdf(PDFDoc doc, String editionId) {
        if (doc == null || TextUtils.isEmpty(getDecryptionKey(editionId))) {
            return false;
        }
        // The document would be opened with its key by the PDF SDK's security handler, which the
        // stand-in document does not have.
        return false;
    }

    /**
     * Decrypts image bytes with an AES key.
     *
     * @return the plain bytes, or null when there is no key or the bytes don't decrypt with it.
     */
    public byte[] decryptImage(byte[] bytes, String key) {
        if (bytes == null || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            Log.w(TAG, "image decryption failed", e);
            return null;
        }
    }
}
