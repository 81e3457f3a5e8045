/* Stand-in for the web framework (not served by any registry): a reversible encryptor keyed by the seed: the text's bytes are
 * mixed with the seed's and written as URL-safe Base64. */
package pt.bratevex.utils.crypto.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;

public class EncryptorBase64Impl implements IEncryptor {

    private byte[] seed = new byte[] {0};

    public void setSeed(String seed) {
        this.seed = seed.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] mix(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ seed[i % seed.length]);
        }
        return result;
    }

    public String encrypt(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mix(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String text) throws CryptoException {
        try {
            return new String(mix(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new CryptoException("Cannot decrypt '" + text + "'", e);
        }
    }
}
