// Stand-in for the platform's AWS Secrets Manager store (io.taltenor.common.util.secretmanager),
// over the AWS SDK's client. The system property aws.secretsmanager.endpoint points the client at
// another endpoint, such as the Secrets Manager stand-in in stubs/.
package io.taltenor.common.util.secretmanager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.CreateSecretRequest;
import com.amazonaws.services.secretsmanager.model.DeleteSecretRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.PutSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsSecretManagerTemplate implements SecretManagerTemplate {
    private static final Logger log = LoggerFactory.getLogger(AwsSecretManagerTemplate.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final AWSSecretsManager client;

    public AwsSecretManagerTemplate(String region, int maxRetries) {
        AWSSecretsManagerClientBuilder builder = AWSSecretsManagerClientBuilder.standard()
                .withClientConfiguration(new ClientConfiguration().withMaxErrorRetry(maxRetries));
        String endpoint = System.getProperty("aws.secretsmanager.endpoint");
        if (endpoint != null && !endpoint.isBlank()) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
        } else {
            builder.withRegion(region);
        }
        this.client = builder.build();
    }

    @Override
    public Optional<Map<String, String>> getSecret(String name) {
        try {
            String value = client.getSecretValue(new GetSecretValueRequest().withSecretId(name)).getSecretString();
            return Optional.of(objectMapper.readValue(value, new TypeReference<Map<String, String>>() {
            }));
        } catch (ResourceNotFoundException e) {
            return Optional.empty();
        } catch (JsonProcessingException e) {
            log.warn("Secret {} is not a JSON map", name);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> createSecret(String name, Map<String, String> values) {
        return Optional.ofNullable(client.createSecret(new CreateSecretRequest().withName(name)
                .withSecretString(toJson(values))).getVersionId());
    }

    @Override
    public Optional<String> updateSecret(String name, Map<String, String> values) {
        return Optional.ofNullable(client.putSecretValue(new PutSecretValueRequest().withSecretId(name)
                .withSecretString(toJson(values))).getVersionId());
    }

    @Override
    public void deleteSecret(String name) {
        try {
            client.deleteSecret(new DeleteSecretRequest().withSecretId(name).withForceDeleteWithoutRecovery(true));
        } catch (ResourceNotFoundException e) {
            log.debug("Secret {} did not exist", name);
        }
    }

    private static String toJson(Map<String, String> values) {
        try {
            return objectMapper.writeValueAsString(values);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
