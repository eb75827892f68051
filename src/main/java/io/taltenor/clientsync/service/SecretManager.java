/*
 * Stores the credentials of each synchronization as one named secret of key-value pairs behind
 * SecretManagerTemplate. The secret name is derived from the sync id, so every method for a given
 * sync touches the same secret whatever the provider kind. Three create/update pairs write the key
 * sets for AAD, AD and Ziti AD. Each getter reads the whole secret and picks one key.
 */
package io.taltenor.clientsync.service;

import io.taltenor.common.util.secretmanager.SecretManagerTemplate;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecretManager {

    /**
     * Format for secret names; sync id 123e4567-e89b-12d3-a456-426614174000 gives
     * "sync_123e4567-e89b-12d3-a456-426614174000".
     */
    private static final String SYNC_SECRET = "sync_%s";
    private static final String SECRET_KEY = "secret_key";
    private static final String TENANT = "tenant";
    private static final String APPLICATION_ID = "application_id";
    private static final String USER_DN = "user_dn";
    private static final String BASE_DN = "base_dn";
    private static final String PASSWORD = "password";
    private static final String IDENTITY_ID = "identity_id";

    private final SecretManagerTemplate secretManagerTemplate;

    @Autowired
    public SecretManager(SecretManagerTemplate secretManagerTemplate) {
        this.secretManagerTemplate = secretManagerTemplate;
    }

    public Optional<String> getApplicationId(UUID syncId) {
        // Empty when the secret is missing or lacks the key. Each getter fetches the secret
        // afresh, so reading several values costs several template calls.
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(APPLICATION_ID)));
    }

    public Optional<String> createAADSecrets(UUID syncId, String applicationId, String tenant, String secretKey) {
        // Map.of rejects null values with NullPointerException, so every argument must be
        // non-null; the same holds for the other create and update methods.
        return this.secretManagerTemplate.createSecret(secretName(syncId), Map.of(APPLICATION_ID, applicationId, TENANT, tenant, SECRET_KEY, secretKey));
    }

    public Optional<String> updateAADSecrets(UUID syncId, String applicationId, String tenant, String secretKey) {
        return this.secretManagerTemplate.updateSecret(secretName(syncId), Map.of(APPLICATION_ID, applicationId, TENANT, tenant, SECRET_KEY, secretKey));
    }

    public Optional<String> getTenant(UUID syncId) {
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(TENANT)));
    }

    public Optional<String> getSecretKey(UUID syncId) {
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(SECRET_KEY)));
    }

    public Optional<String> getIdentity(UUID syncId) {
        // identity_id is written only by the Ziti AD methods, so for AAD or plain AD secrets this
        // stays empty.
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(IDENTITY_ID)));
    }

    public Optional<String> createZitiADSecrets(UUID syncId, String baseDn, String userDn, String password, String identity) {
        // Same key set as createADSecrets plus identity_id, written under the same secret name for
        // the sync.
        return this.secretManagerTemplate.createSecret(secretName(syncId), Map.of(BASE_DN, baseDn, USER_DN, userDn, PASSWORD, password, IDENTITY_ID, identity));
    }

    public Optional<String> updateZitiADSecrets(UUID syncId, String baseDn, String userDn, String password, String identity) {
        return this.secretManagerTemplate.updateSecret(secretName(syncId), Map.of(BASE_DN, baseDn, USER_DN, userDn, PASSWORD, password, IDENTITY_ID, identity));
    }

    public Optional<String> getUserDn(UUID syncId) {
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(USER_DN)));
    }

    public Optional<String> createADSecrets(UUID syncId, String baseDn, String userDn, String password) {
        // AD secrets carry base DN, user DN and password only, so getTenant, getSecretKey and
        // getApplicationId return empty for them.
        return this.secretManagerTemplate.createSecret(secretName(syncId), Map.of(BASE_DN, baseDn, USER_DN, userDn, PASSWORD, password));
    }

    public Optional<String> updateADSecrets(UUID syncId, String baseDn, String userDn, String password) {
        return this.secretManagerTemplate.updateSecret(secretName(syncId), Map.of(BASE_DN, baseDn, USER_DN, userDn, PASSWORD, password));
    }

    public Optional<String> getBaseDn(UUID syncId) {
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(BASE_DN)));
    }

    public Optional<String> getPassword(UUID syncId) {
        return this.secretManagerTemplate.getSecret(secretName(syncId)).flatMap(secret -> Optional.ofNullable(secret.get(PASSWORD)));
    }

    public void deleteSecret(UUID syncId) {
        // Removes the whole secret, so every value stored for the sync goes at once.
        this.secretManagerTemplate.deleteSecret(secretName(syncId));
    }

    private String secretName(UUID syncId) {
        // String.format uses the UUID's toString, the lowercase hyphenated form.
        return String.format(SYNC_SECRET, syncId);
    }
}
