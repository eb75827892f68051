// Stand-in for the platform's in-memory secret store (io.taltenor.common.util.secretmanager).
package io.taltenor.common.util.secretmanager;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MockSecretManagerTemplate implements SecretManagerTemplate {
    private final Map<String, Map<String, String>> secrets = new ConcurrentHashMap<>();

    @Override
    public Optional<Map<String, String>> getSecret(String name) {
        return Optional.ofNullable(secrets.get(name));
    }

    @Override
    public Optional<String> createSecret(String name, Map<String, String> values) {
        if (secrets.putIfAbsent(name, Map.copyOf(values)) != null) {
            return Optional.empty();
        }
        return Optional.of(UUID.randomUUID().toString());
    }

    @Override
    public Optional<String> updateSecret(String name, Map<String, String> values) {
        secrets.put(name, Map.copyOf(values));
        return Optional.of(UUID.randomUUID().toString());
    }

    @Override
    public void deleteSecret(String name) {
        secrets.remove(name);
    }
}
