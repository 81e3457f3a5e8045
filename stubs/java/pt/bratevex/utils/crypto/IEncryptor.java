/* Stand-in for the web framework (not served by any registry): a reversible encryptor. */
package pt.bratevex.utils.crypto;

import pt.bratevex.utils.crypto.exeption.CryptoException;

public interface IEncryptor {

    void setSeed(String seed);

    String encrypt(String text) throws CryptoException;

    String decrypt(String text) throws CryptoException;
}
