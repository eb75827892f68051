// Stand-in for AWS Secrets Manager, which can't be had here: the four calls that
// AwsSecretManagerTemplate makes through the AWS SDK (JSON protocol, the call named by the
// X-Amz-Target header), keeping secrets in memory. Request signatures are not checked.
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SecretsManagerStandIn extends JsonServer {
    /** Secret name to its current string value. */
    public final Map<String, String> secrets = new LinkedHashMap<>();

    public SecretsManagerStandIn() {
        route("POST", "/", call -> {
            String target = call.exchange().getRequestHeaders().getFirst("X-Amz-Target");
            JsonNode body = call.body();
            String name = body.hasNonNull("Name") ? body.get("Name").asText() : body.path("SecretId").asText();
            switch (target == null ? "" : target) {
                case "secretsmanager.CreateSecret":
                    if (secrets.containsKey(name)) {
                        return error("ResourceExistsException", "The secret " + name + " already exists.");
                    }
                    secrets.put(name, body.path("SecretString").asText());
                    return written(name);
                case "secretsmanager.PutSecretValue":
                    if (!secrets.containsKey(name)) {
                        return notFound(name);
                    }
                    secrets.put(name, body.path("SecretString").asText());
                    return written(name);
                case "secretsmanager.GetSecretValue":
                    if (!secrets.containsKey(name)) {
                        return notFound(name);
                    }
                    return Reply.ok(Map.of("ARN", arn(name), "Name", name, "SecretString", secrets.get(name),
                            "VersionId", UUID.randomUUID().toString()));
                case "secretsmanager.DeleteSecret":
                    // Removes the secret at once, whereas Secrets Manager by default only
                    // schedules deletion after a recovery window, during which the name can't be
                    // reused.
                    if (secrets.remove(name) == null) {
                        return notFound(name);
                    }
                    return Reply.ok(Map.of("ARN", arn(name), "Name", name));
                default:
                    return error("UnknownOperationException", "Unsupported operation " + target);
            }
        });
    }

    private static Reply written(String name) {
        return Reply.ok(Map.of("ARN", arn(name), "Name", name, "VersionId", UUID.randomUUID().toString()));
    }

    private static Reply notFound(String name) {
        return error("ResourceNotFoundException", "Secrets Manager can't find the specified secret " + name + ".");
    }

    private static Reply error(String type, String message) {
        return new Reply(400, Map.of("__type", type, "message", message));
    }

    private static String arn(String name) {
        return "arn:aws:secretsmanager:us-east-1:000000000000:secret:" + name;
    }

    @Override
    boolean authorized(HttpExchange exchange) {
        // Accepts every request, whereas Secrets Manager refuses any request without a valid
        // Signature Version 4 signature.
        return true;
    }

    @Override
    String contentType() {
        return "application/x-amz-json-1.1";
    }
}
