/*
 * Wraps an AWS Secrets Manager client to read, create-or-update and delete secrets by name. Each
 * public method first reads the secret through getSecret, which retries and turns failure into an
 * empty Optional. setSecretStringValue uses that result to choose between creating and
 * overwriting, and deleteSecretValue uses it to learn the ARN to delete. Listed service exceptions
 * from writes and deletes are rethrown as IllegalStateException, while read failures are only
 * logged.
 */
package io.taltenor.clientsync.service;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.CreateSecretRequest;
import com.amazonaws.services.secretsmanager.model.CreateSecretResult;
import com.amazonaws.services.secretsmanager.model.DecryptionFailureException;
import com.amazonaws.services.secretsmanager.model.DeleteSecretRequest;
import com.amazonaws.services.secretsmanager.model.EncryptionFailureException;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.secretsmanager.model.InternalServiceErrorException;
import com.amazonaws.services.secretsmanager.model.InvalidParameterException;
import com.amazonaws.services.secretsmanager.model.InvalidRequestException;
import com.amazonaws.services.secretsmanager.model.LimitExceededException;
import com.amazonaws.services.secretsmanager.model.MalformedPolicyDocumentException;
import com.amazonaws.services.secretsmanager.model.PreconditionNotMetException;
import com.amazonaws.services.secretsmanager.model.PutSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.PutSecretValueResult;
import com.amazonaws.services.secretsmanager.model.ResourceExistsException;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;
import com.amazonaws.services.secretsmanager.model.Tag;

import java.util.Base64;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * SecretManagerService interacts with {@link AWSSecretsManager} to store, update, and
 * retrieve data from AWS SecretManager.
 */
@Slf4j
@Service
public class SecretManagerService {
    private final AWSSecretsManager secretsClient;

    @Autowired
    public SecretManagerService(@Value("${cloud.aws.region.static:us-east-1}") final String awsRegion) {
        secretsClient = AWSSecretsManagerClientBuilder.standard().withRegion(awsRegion).build();
    }

    /**
     * Uses the given client as is, skipping region-based construction.
     */
    protected SecretManagerService(final AWSSecretsManager secretsClient) {
        this.secretsClient = secretsClient;
    }

    /**
     * Prefers the string form over the binary form when both are set; empty means the read failed
     * after retries or the secret carried neither form.
     */
    public Optional<String> getSecretValue(String secretName) {
        Optional<GetSecretValueResult> secretValue = getSecret(secretName);
        // map yields an Optional nested in an Optional; orElse(Optional.empty()) flattens it, so a
        // failed read and a value-less secret both end as empty.
        return secretValue.map(result -> {
            if (result.getSecretString() != null) {
                log.debug("Read string secret ARN {} with version {}", result.getARN(), result.getVersionId());
                return Optional.of(result.getSecretString());
            } else if (result.getSecretBinary() != null) {
                log.debug("Read binary secret ARN {} with version {}", result.getARN(), result.getVersionId());
                // The binary buffer is Base64-decoded and its backing array turned into a String
                // with the platform default charset.
                return Optional.of(new String(Base64.getDecoder().decode(result.getSecretBinary()).array()));
            }
            return Optional.<String>empty();
        }).orElse(Optional.empty());
    }

    /**
     * Only the exceptions named in the catch become IllegalStateException; any other runtime
     * exception propagates unchanged.
     */
    public void setSecretStringValue(String secretName, String secretString) {
        // A failed read also yields empty, so a missing secret costs three attempts each followed
        // by a 500 ms pause, about 1.5 seconds, before creation begins.
        Optional<GetSecretValueResult> existingSecret = getSecret(secretName);
        try {
            if (existingSecret.isEmpty()) {
                // Only newly created secrets get this tag; the update branch sends no tags.
                final Tag serviceTag = new Tag();
                serviceTag.setKey("nfService");
                serviceTag.setValue("clientsync-service");
                final CreateSecretRequest createSecretRequest = new CreateSecretRequest().withName(secretName)
                        .withSecretString(secretString)
                        .withTags(serviceTag);
                final CreateSecretResult result = secretsClient.createSecret(createSecretRequest);
                log.debug("Created secret ARN {} with version {}", result.getARN(), result.getVersionId());

            } else {
                final PutSecretValueRequest putSecretRequest = new PutSecretValueRequest().withSecretId(secretName)
                        .withSecretString(secretString);
                final PutSecretValueResult result = secretsClient.putSecretValue(putSecretRequest);
                log.debug("Updated secret ARN {} with version {}", result.getARN(), result.getVersionId());

            }
        } catch (final InvalidParameterException | InvalidRequestException | LimitExceededException | EncryptionFailureException | ResourceExistsException | ResourceNotFoundException | MalformedPolicyDocumentException | InternalServiceErrorException | PreconditionNotMetException e) {
            throw new IllegalStateException("Failed to create or update a secret", e);
        }
    }

    /**
     * Does nothing when the secret cannot be read, so a missing secret and a failed read look the
     * same to the caller.
     */
    public void deleteSecretValue(String secretName) {
        final Optional<GetSecretValueResult> secretValue = getSecret(secretName);
        secretValue.ifPresent(getSecretValueResult -> {
            // ForceDeleteWithoutRecovery removes the secret with no recovery window; the ARN from
            // the read result identifies it.
            final DeleteSecretRequest deleteSecretRequest = new DeleteSecretRequest().withForceDeleteWithoutRecovery(true)
                    .withSecretId(getSecretValueResult.getARN());
            try {
                secretsClient.deleteSecret(deleteSecretRequest);

            } catch (InternalServiceErrorException | ResourceNotFoundException | InvalidRequestException | InvalidParameterException e) {
                throw new IllegalStateException("Failed to delete secret", e);
            }
        });
    }
    
    /**
     * Makes up to three attempts; each caught failure is logged, with its stack trace only at
     * trace level, then followed by a 500 ms pause, including after the third attempt. Other
     * exceptions end the loop and propagate.
     */
    private Optional<GetSecretValueResult> getSecret(final String secretName) {
        final GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest().withSecretId(secretName);
        int retries = 0;
        while (retries < 3) {
            try {
                // A null response becomes empty and returns at once without retrying.
                return Optional.ofNullable(secretsClient.getSecretValue(getSecretValueRequest));
            } catch (final DecryptionFailureException | InternalServiceErrorException | InvalidParameterException
                           | InvalidRequestException | ResourceNotFoundException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Failed to get secret {}", secretName, e);
                } else {
                    log.debug("Failed to get secret {}", secretName);
                }
            }
            retries++;
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e1) {
                log.warn("Sleep failed for retry", e1);
                // Restores the interrupt flag; later sleeps in this loop then throw immediately,
                // so remaining attempts run without pauses.
                Thread.currentThread().interrupt();
            }
        }
        log.debug("Unable to retrieve the secret value for " + secretName + " after " + retries + " retries");
        return Optional.empty();
    }
}
