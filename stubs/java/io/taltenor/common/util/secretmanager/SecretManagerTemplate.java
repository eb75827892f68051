// Stand-in for the platform's secret store API (io.taltenor.common.util.secretmanager): each
// secret is a map of strings stored under a name.
package io.taltenor.common.util.secretmanager;

import java.util.Map;
import java.util.Optional;

public interface SecretManagerTemplate {

    Optional<Map<String, String>> getSecret(String name);

    /** @return the stored secret's version id, empty when it could not be stored */
    Optional<String> createSecret(String name, Map<String, String> values);

    /** @return the stored secret's version id, empty when it could not be stored */
    Optional<String> updateSecret(String name, Map<String, String> values);

    void deleteSecret(String name);
}
