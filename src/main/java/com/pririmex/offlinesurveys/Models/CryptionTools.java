/*
 * Encrypts and decrypts strings with AES-CBC under a PBKDF2-derived key. It also manages a random
 * database password kept on disk in two wrapped forms: one under an AES key in the Android
 * Keystore, and one under an RSA public key read from a raw resource. prepareDBProtection creates
 * that password file when it is absent (API 23 and up), and getDBPassword unwraps it with the
 * keystore key. encrypt uses the database password instead of the built-in one whenever it can be
 * read, and marks such output with a trailing v2 field so decrypt picks the same password. All
 * methods are static and share only the constants below and the password file path.
 */
package com.pririmex.offlinesurveys.Models;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pririmex.offlinesurveys.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class CryptionTools {
    /**
     * Built-in PBKDF2 password, used when no database password can be read and for decrypting
     * strings that lack the v2 marker.
     */
    private static String password = "PLACEHOLDER_ENCRYPTION_PASSWORD";
    /**
     * PBKDF2 rounds and derived key size in bits. Both must stay equal between encrypt and
     * decrypt, or existing ciphertext will no longer decrypt.
     */
    private static int iterationCount = 1000;
    private static int keyLength = 256;

    /**
     * File name of the wrapped database password inside the app's files directory.
     */
    private static final String DB_PASSWORD = "dbpassword";
    /**
     * Fourth ']'-separated field that encrypt appends when the database password was used.
     */
    private static final String v2Sentinel = "v2";

    private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
    private static final String GUARD_KEY_ALIAS = "jfe-guardkey";
    /**
     * Characters drawn from ALPHABET for a new database password. ALPHABET has 26 + 26 + 10 + 10 =
     * 72 symbols.
     */
    private static final int DB_PASSWORD_LENGTH = 128;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*-+";

    /**
     * Output format is base64(salt) ] base64(iv) ] base64(ciphertext), followed by ] v2 when the
     * database password derived the key.
     */
    public static String encrypt(String dataToEncrypt) throws Exception {
        // 256 bits / 8 gives a 32-byte salt.
        int keySizeBytes = keyLength / 8;
        SecureRandom rnd = new SecureRandom();

        byte[] salt = new byte[keySizeBytes];
        rnd.nextBytes(salt);

        String encryptionPassword = password;
        // getDBPassword returns null below API 23, when the keystore key or password file is
        // missing, or on any error. In those cases the built-in password stays in use.
        String dbPassword = getDBPassword();
        if (dbPassword != null) {
            encryptionPassword = dbPassword;
        }

        // Derive the key
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // A fresh random salt per call means the same text and password give a different key and
        // ciphertext each time. The salt travels in the output so decrypt can re-derive the key.
        PBEKeySpec spec = new PBEKeySpec(encryptionPassword.toCharArray(), salt, iterationCount, keyLength);
        SecretKey pbeKey = factory.generateSecret(spec);
        byte[] keyBytes = pbeKey.getEncoded();
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // Encrypt the message.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES has a 16-byte block, so this is a random 16-byte IV.
        byte[] iv = new byte[cipher.getBlockSize()];
        rnd.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
        byte[] ciphertext = cipher.doFinal(dataToEncrypt.getBytes("UTF-8"));

        String saltBase64 = Base64.encodeToString(salt, Base64.DEFAULT);
        String ivBase64 = Base64.encodeToString(iv, Base64.DEFAULT);
        String encryptedData = Base64.encodeToString(ciphertext, Base64.DEFAULT);
        String encodedString = saltBase64 + "]" + ivBase64 + "]" + encryptedData;
        // The marker tells decrypt to derive the key from the database password rather than the
        // built-in one.
        if (dbPassword != null) {
            encodedString = encodedString + "]" + v2Sentinel;
        }
        return encodedString;

    }

    /**
     * Reverses encrypt. Any failure returns the input unchanged, so a value that was never
     * encrypted comes back as it was. For example, "abc" splits into one field, fields[1] throws,
     * and "abc" is returned.
     */
    public static String decrypt(String encodedString) {
        try {
            String[] fields = encodedString.split("]");
            byte[] salt = Base64.decode(fields[0], Base64.DEFAULT);
            byte[] iv = Base64.decode(fields[1], Base64.DEFAULT);
            byte[] ciphertext = Base64.decode(fields[2], Base64.DEFAULT);

            String encryptionPassword = password;
            // Without a fourth field, or with one other than v2, the built-in password applies. If
            // v2 is present but getDBPassword returns null, toCharArray throws and the catch
            // returns the encoded input.
            if (fields.length > 3) {
                String protectionVersionSentinel = fields[3];
                if (protectionVersionSentinel.equals(v2Sentinel)) {
                    encryptionPassword = getDBPassword();
                }
            }

            // Derive the key
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(encryptionPassword.toCharArray(), salt, iterationCount, keyLength);
            SecretKey pbeKey = factory.generateSecret(spec);
            byte[] keyBytes = pbeKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            // Decrypt the message
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            byte[] decryptedClearByteArray = cipher.doFinal(ciphertext);
            return new String(decryptedClearByteArray, "UTF-8");
        } catch (Exception e) {
            return encodedString;
        }
    }

    /**
     * Reads the AES key stored under GUARD_KEY_ALIAS. A missing alias gives a null entry, and
     * calling getSecretKey on it throws. That exception, like a wrong entry type, is caught and
     * turned into a null result.
     */
    public static SecretKey getGuardKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_PROVIDER);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(GUARD_KEY_ALIAS, null);
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        } catch(Exception e) {
            DBMigration.log("Error getting guard key: " + e.toString(), e);
            return null;
        }
    }


    /**
     * Creates the keystore AES key for CBC with PKCS7 padding, usable for both encryption and
     * decryption. KeyGenParameterSpec needs API 23, hence the early return. Failures are only
     * logged, so callers must re-read the key to learn whether it exists.
     */
    private static void generateGuardKey() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", KEY_STORE_PROVIDER);
            keyGenerator.init(new KeyGenParameterSpec.Builder(GUARD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("CBC")
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();
        } catch(Exception e) {
            DBMigration.log("Error generating guard key: " + e.toString(), e);
        }
    }

    /**
     * Reads the whole raw resource as X.509-encoded public key bytes and builds an RSA key from
     * them. Returns null on any failure.
     */
    private static RSAPublicKey getPublicKey() {
        try {

            InputStream is = QApplication.context.getResources().openRawResource(R.raw.jfe_publickey);

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // Copies the stream in 1 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1)
                os.write(buf, 0, read);

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(os.toByteArray());

            KeyFactory kf = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) kf.generatePublic(keySpec);
        } catch (Exception e) {
            DBMigration.log("Failed to load public key: " + e.toString(), e);
            return null;
        }
    }

    /**
     * Encrypts with a fresh cipher and returns base64 without line breaks. When the cipher
     * generated an IV (the keystore AES-CBC case), the result is iv]ciphertext, which
     * getDBPassword splits on ']'. RSA/ECB has no IV, so only the ciphertext is returned. Returns
     * null on failure.
     */
    private static String encryptPassword(byte[] data, String algorithm, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            String str64 = Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
            if (cipher.getIV() != null) {
                str64 = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "]" + str64;
            }
            return str64;
        } catch (Exception e) {
            DBMigration.log("Error encrypting password: " + e.toString(), e);
        }
        return null;
    }

    /**
     * Creates a random 128-character password and writes it as two lines: the keystore-AES form
     * first, then the RSA form. Refuses to overwrite an existing file. Returns false, with a log
     * entry, if a key can't be loaded, encryption fails or writing throws.
     */
    private static boolean generateDBPassword() {
        try {
            RSAPublicKey publicKey = getPublicKey();
            SecretKey guardKey = getGuardKey();

            // A missing key triggers generation once.
            if (guardKey == null) {
                generateGuardKey();
                guardKey = getGuardKey();
            }

            // Both keys are required because the file holds both forms of the password.
            if (guardKey == null || publicKey == null) throw new Exception("Failed to load keys");

            File passKey = new File(getDBPasswordPath());
            if (passKey.exists()) {
                throw new Exception("Password file already exists");
            }

            SecureRandom random = new SecureRandom();
            String pass = "";
            // Each character is ALPHABET.charAt(random.nextInt(72)), an index from 0 to 71.
            for (int i = 0; i < DB_PASSWORD_LENGTH; i++) {
                pass += ALPHABET.charAt(random.nextInt(ALPHABET.length()));
            }
            byte[] bytes = pass.getBytes("UTF-8");

            String str64 = encryptPassword(bytes, "AES/CBC/PKCS7Padding", guardKey);
            String pubStr64 = encryptPassword(bytes, "RSA/ECB/PKCS1Padding", publicKey);
            // The file is written by this method only when both forms succeeded, so it gets both
            // lines or none.
            if (str64 != null && pubStr64 != null) {
                FileOutputStream fos = new FileOutputStream(passKey);
                fos.write((str64 + "\n" + pubStr64).getBytes("UTF-8"));
                fos.close();
            } else {
                throw new Exception("Failed to encrypt password");
            }
            return true;
        } catch (Exception e) {
            DBMigration.log("Error generating db password: " + e.toString(), e);
            return false;
        }
    }

    /**
     * Encryption is tied to API 23 because generateGuardKey can only create the keystore key from
     * there on.
     */
    public static boolean useEncryptedDB() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Creates the password file only when it is absent. generateDBPassword's result is ignored, so
     * a failure shows up later as getDBPassword returning null.
     */
    public static void prepareDBProtection() {
        if (!useEncryptedDB()) return;
        File passKey = new File(CryptionTools.getDBPasswordPath());
        if (passKey.exists()) {
            return;
        }
        CryptionTools.generateDBPassword();
    }

    public static String getDBPasswordPath() {
        return QApplication.context.getFilesDir() + "/" + DB_PASSWORD;
    }

    /**
     * Reads only the first line of the password file (the keystore form), splits it on ']' into IV
     * and ciphertext, and decrypts it with the guard key. The RSA line is not used here.
     */
    public static String getDBPassword() {
        if (!useEncryptedDB()) {
            return null;
        }
        try {
            Key key = getGuardKey();
            if (key == null) {
                return null;
            }
            File passKey = new File(CryptionTools.getDBPasswordPath());
            if (passKey.exists()) {
                String str = FileUtils.readFileToString(passKey, "UTF-8");
                String str64 = str.split("\n")[0];
                String[] fields = str64.split("]");

                // The IV must be the one encryptPassword stored with the ciphertext, or the first
                // decrypted block comes out wrong.
                byte[] iv = Base64.decode(fields[0], Base64.DEFAULT);
                byte[] ciphertext = Base64.decode(fields[1], Base64.DEFAULT);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
                byte[] decryptedClearByteArray = cipher.doFinal(ciphertext);
                return new String(decryptedClearByteArray, "UTF-8");
            } else {
                return null;
            }
        } catch (Exception e) {
            DBMigration.log("getDBPassword failed: " + e.toString(), e);
            return null;
        }
    }
}
