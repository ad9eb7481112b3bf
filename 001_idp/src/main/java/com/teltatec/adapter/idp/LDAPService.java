/*
 * Checks users against an LDAP directory for a two-step login: first a user ID, then a password
 * plus selected characters of a memorable word. validateUserId looks up the entry anonymously.
 * getDetailsFromUserId binds with a service account and copies account attributes plus the
 * memorable word's length into a state object. validatePasswordAndMemorableCharacters searches by
 * uid, checks the salted SHA-256 password, then checks each requested character. Each public
 * method opens and closes its own connection. Both later steps rely on decryptAES and the hex
 * helper to recover the memorable word.
 */
package com.teltatec.adapter.idp;

import com.teltatec.adapter.idp.api.action.SubmitPasswordMemorableCharacters;
import com.teltatec.adapter.idp.api.state.PasswordMemorableCharactersRequired;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPService {
    private static final Logger log = LogManager.getLogger(LDAPService.class);
    public boolean validateUserId(String userId, String ldapHost, String ldapPort,String baseDn ) throws LDAPException {

        // Create an LDAP connection
        try (LDAPConnection ldapConnection = new LDAPConnection(ldapHost, Integer.parseInt(ldapPort))) {
            // The DN is built as uid=<userId>,<baseDn>; RDN escapes special characters in the user
            // ID so they cannot change the DN's structure. getEntry returns null when nothing
            // exists at that DN, which yields false, and any LDAPException also yields false.
            log.debug("LDAP connection successful {}",ldapConnection);
            // Format the user DN
            // Search for the entry
            SearchResultEntry entry = ldapConnection.getEntry(new RDN("uid", userId) + "," + baseDn);
                    log.debug("get the entry: get userid and baseDn {} {}",userId,baseDn);
            // Return true if the entry was found, otherwise false
            return entry != null;

        } catch (LDAPException e) {
            // If the user is not found or there is an error, return false
            return false;
        }
    }

    /**
     * Returns a state object even when the user is not found; in that case its fields are simply
     * left unset rather than the method returning null.
     */
    public PasswordMemorableCharactersRequired getDetailsFromUserId(String userId, String ldapHost, String ldapPort, String baseDn, String bindDnUsername, String bindDnPassword, String secretkey)
            throws LDAPException {

        PasswordMemorableCharactersRequired passwordMemorableCharacters = new PasswordMemorableCharactersRequired();
        LDAPConnection ldapConnection = new LDAPConnection(ldapHost, Integer.parseInt(ldapPort), bindDnUsername, bindDnPassword);
        log.debug("LDAP connection successful {}",ldapConnection);
        log.debug("baseDn {}",baseDn);
        String dn = new RDN("uid", userId) + "," + baseDn;
        log.debug("DN {}",dn);
        SearchResultEntry entry;
        // The connection is closed in finally so it is released even if getEntry throws; the
        // returned entry already holds its attribute values, so reading them after close works.
        try {
            entry = ldapConnection.getEntry(dn);
        } finally {
            ldapConnection.close();
        }
        log.debug("get entry {}", entry != null ? entry.getDN() : null);
        if (entry != null) {
            passwordMemorableCharacters.setAccountType(entry.getAttributeValue("accountType"));
            passwordMemorableCharacters.setCustomerId(entry.getAttributeValue("customerId"));
            passwordMemorableCharacters.setHashedCustomerId(entry.getAttributeValue("hashedCustomerId"));
            // Only the length of the decrypted memorable word leaves this method; for example, a
            // nine-letter word gives 9.
            int memorableWordLength = decryptAES(entry.getAttributeValue("memorableWord"), secretkey).length();
            passwordMemorableCharacters.setMemorableWordLength(memorableWordLength);
        }
        else{
            log.error("The search for the user came empty");
        }

        return passwordMemorableCharacters;
    }

    /**
     * Returns false for an unknown user, a wrong password or any wrong character. It throws when
     * the stored password or memorable word is absent or unreadable.
     */
    public boolean validatePasswordAndMemorableCharacters(String userId, String ldapHost, String ldapPort, SubmitPasswordMemorableCharacters submitted, String baseDn, String bindDnUsername, String bindDnPassword, String secretkey) throws LDAPException,NoSuchAlgorithmException {
        LDAPConnection ldapConnection = new LDAPConnection(ldapHost, Integer.parseInt(ldapPort), bindDnUsername,bindDnPassword);
        if (!ldapConnection.isConnected()) {
            throw new LDAPException(ResultCode.CONNECT_ERROR, "LDAP connection failed or not established.");
        }

        try {
            String [] attributesToRequest = new String[]{"userPassword", "memorableWord"};
            log.debug("get userpassword and memorableword");
            // Filter.encodeValue escapes the user ID so it cannot alter the filter. The subtree
            // search under baseDn asks only for the two attributes compared below.
            SearchResult searchResult = ldapConnection.search(baseDn, SearchScope.SUB, "(uid=" + Filter.encodeValue(userId) +")", attributesToRequest);
                    log.debug("get search result the uid {} {}",userId,attributesToRequest);
            if (searchResult.getEntryCount() == 0) {
                return false;
            }

            // When several entries match the uid, only the first returned is checked.
            SearchResultEntry entry = searchResult.getSearchEntries().get(0);
            log.debug("get entry {}",entry.getDN());
            String storedPassword = entry.getAttributeValue("userPassword");
            log.debug("get stored password");
            if (storedPassword == null) {
                throw new IllegalArgumentException("Stored hashed password is null.");
            }
            // The password is checked first, so memorable characters are examined only after the
            // password matches.
            if (!validateSSHA256Password(storedPassword, submitted.getPassword())) {
                return false;
            }


            String storedMemorableWord = entry.getAttributeValue("memorableWord");
            String decryptedMemorableWord = decryptAES(storedMemorableWord, secretkey);
            log.debug("get memorable password");
            log.debug("Decrypted memorable word");
            // decryptAES returns null on any failure, including a missing attribute, so this one
            // check covers both a missing and an undecryptable memorable word.
            if (decryptedMemorableWord == null) {
                throw new IllegalArgumentException("Stored memorable word is null.");
            }
            // Each submitted character must match the memorable word at its 1-based position
            for (SubmitPasswordMemorableCharacters.MemorableCharacter memorableCharacter : submitted.getMemorableCharacters()) {
                int position;
                try {
                    // Positions arrive as 1-based strings: "3" becomes index 2, "0" becomes -1 and
                    // is rejected below, and a non-numeric value such as "x" fails the whole
                    // check.
                    position = Integer.parseInt(memorableCharacter.getMemorableChar()) - 1;
                } catch (NumberFormatException e) {
                    return false;
                }
                if (position < 0 || position >= decryptedMemorableWord.length()) {
                    return false;
                }
                // Only the first character of the submitted value is compared, case-sensitively.
                // For a word "SUNSHINE", position "3" needs a value starting with 'N'.
                if (memorableCharacter.getMemorableValue().isEmpty() || decryptedMemorableWord.charAt(position) != memorableCharacter.getMemorableValue().charAt(0)) {
                    return false;
                }
            }

            return true;

        } finally {
            ldapConnection.close();
        }

    }

    private boolean shouldBypassPasswordValidation(SubmitPasswordMemorableCharacters submitted) {
        return false ;
    }

    /**
     * Expects "{SSHA256}" followed by Base64 of a 32-byte SHA-256 digest and then the salt. It
     * recomputes SHA-256(password bytes followed by salt) and compares with MessageDigest.isEqual,
     * which does not stop at the first differing byte.
     */
    public static boolean validateSSHA256Password(String storedPassword, String submittedPassword) throws NoSuchAlgorithmException {

        if (!storedPassword.startsWith("{SSHA256}")) {
            throw new IllegalArgumentException("Stored password is not in SSHA256 format.");
        }
        // 9 is the length of the "{SSHA256}" prefix.
        String base64HashAndSalt = storedPassword.substring(9);
        log.debug("base64 hash and salt value");
        byte[] hashAndSalt = Base64.getDecoder().decode(base64HashAndSalt);
        log.debug(" hash and salt value");

        // Split the hash and salt (assuming a 32-byte hash for SHA-256)
        byte[] storedHash = Arrays.copyOfRange(hashAndSalt, 0, 32);
        log.debug(" stored hash");
        // The salt is whatever follows the first 32 bytes, so its length is set by the stored
        // value and may be zero.
        byte[] salt = Arrays.copyOfRange(hashAndSalt, 32, hashAndSalt.length);
        log.debug("salt value");
        // Create a MessageDigest instance
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        // Hash the submitted password with the salt
        md.update(submittedPassword.getBytes());
        md.update(salt);
        byte[] submittedHash = md.digest();

        // Compare the stored hash with the hash of the submitted password
        return MessageDigest.isEqual(storedHash, submittedHash);
    }

    private static final String AES_ALGORITHM = "AES";
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Hex-decodes the ciphertext and uses the key string's raw bytes as the AES key, so the key
     * must be 16, 24 or 32 bytes long. Padding is stripped and the plaintext is read as UTF-8. Any
     * failure is logged and turned into null, which the callers check for.
     */
    public String decryptAES(String encryptedText, String secretKey) {
        try {
            // Convert the hex string to a byte array
            byte[] encryptedBytes = hexStringToByteArray(encryptedText);

            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), AES_ALGORITHM);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Error decrypting AES: " + e.getMessage());
            return null;
        }
    }

    // Helper method to convert a hex string to a byte array
    private byte[] hexStringToByteArray(String s) {
        // Each pair of hex digits becomes one byte, high digit first; for example, "4f2a" gives
        // the bytes 0x4F and 0x2A.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
