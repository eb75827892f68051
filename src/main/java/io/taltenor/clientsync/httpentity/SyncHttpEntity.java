/*
 * Holds one sync's settings for HTTP bodies, both parsed and rendered. Jackson reads the
 * "provider" property to pick the nested credential subclass to build, and because the type id is
 * visible the value also lands in the base provider field. Each subclass sets its own provider in
 * its constructor and overrides populateFromSync to copy the base fields first and then its own.
 * render optionally wraps the entity in HalResponse, which copies data the same way and adds links
 * built from the request being served.
 */
package io.taltenor.clientsync.httpentity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.taltenor.clientsync.datasource.ProviderType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.PROPERTY,
              property = "provider",
              visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = SyncHttpEntity.ADCredentialBody.class, name = "AD"),
               @JsonSubTypes.Type(value = SyncHttpEntity.ZitiADCredentialBody.class, name = "ZITI_AD"),
               @JsonSubTypes.Type(value = SyncHttpEntity.AzureADCredentialBody.class, name = "AAD"),
               @JsonSubTypes.Type(value = SyncHttpEntity.AzureIntuneADCredentialBody.class, name = "INTUNE_AAD"),
               @JsonSubTypes.Type(value = SyncHttpEntity.SCIMCredentialBody.class, name = "SCIM")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncHttpEntity {

    private UUID syncId;
    private UUID networkId;
    @NotNull
    private ProviderType provider;
    // Primitive, so it defaults to false and is always written even under NON_NULL.
    boolean successful;

    // Copies only the four shared fields, and sync must not be null; subclass overrides call this
    // first so their own fields are added on top.
    public void populateFromSync(SyncHttpEntity sync) {
        this.setSyncId(sync.getSyncId());
        this.setNetworkId(sync.getNetworkId());
        this.setProvider(sync.getProvider());
        this.setSuccessful(sync.isSuccessful());
    }

    // With useHal false the same instance is returned; with true a new HalResponse is returned,
    // and it needs a current servlet request.
    public SyncHttpEntity render(boolean useHal) {
        if (useHal) {
            return new HalResponse(this);
        }
        return this;
    }

    // Extends the base class and does not override populateFromSync, so the base copy runs and
    // only syncId, networkId, provider and successful appear beside _links.
    static final @Data class HalResponse extends SyncHttpEntity {

        @JsonProperty("_links")
        private final Map<String, String> links = new HashMap<>();


        /**
         * Needs a current servlet request, since the URI comes from the request being served,
         * without its query.
         */
        public HalResponse(SyncHttpEntity sync) {
            String uriString = ServletUriComponentsBuilder.fromCurrentRequest().replaceQuery(null).build().toUriString();

            // populate with values
            this.populateFromSync(sync);


            if (!uriString.endsWith(this.getSyncId().toString())) {
                if (!uriString.endsWith("/")) {
                    uriString = uriString.concat("/");
                }
                uriString = uriString.concat(this.getSyncId().toString());
            }

            links.put("self", uriString);
            links.put("groups", uriString + "/groups");
            links.put("configurations", uriString + "/configurations");

        }

    }


    @JsonTypeName(value = "AD")
    public static @Data class ADCredentialBody extends SyncHttpEntity {

        private String accountDN;
        private String password;
        private String baseDN;
        private String host;
        private Integer port;
        private Boolean useSecure;

        /**
         * Presetting provider lets a body built in code carry its type; parsed bodies also get it
         * from the JSON property.
         */
        public ADCredentialBody() {
            this.setProvider(ProviderType.AD);
        }

        @Override
        public void populateFromSync(SyncHttpEntity sync) {
            super.populateFromSync(sync);
            // The cast throws ClassCastException unless sync is an ADCredentialBody, so callers
            // must pass the matching subclass.
            ADCredentialBody body = (ADCredentialBody) sync;
            this.setPassword(body.getPassword());
            this.setAccountDN(body.getAccountDN());
            this.setBaseDN(body.getBaseDN());
            this.setHost(body.getHost());
            this.setPort(body.getPort());
            this.setUseSecure(body.getUseSecure());
        }
    }


    @JsonTypeName(value = "ZITI_AD")
    public static @Data class ZitiADCredentialBody extends SyncHttpEntity {

        private String accountDN;
        private String password;
        private String baseDN;
        private String identity;
        private String serviceName;


        public ZitiADCredentialBody() {
            this.setProvider(ProviderType.ZITI_AD);
        }

        @Override
        public void populateFromSync(SyncHttpEntity sync) {
            super.populateFromSync(sync);
            // Same precondition: sync must be a ZitiADCredentialBody or the cast fails.
            ZitiADCredentialBody body = (ZitiADCredentialBody) sync;
            this.setPassword(body.getPassword());
            this.setAccountDN(body.getAccountDN());
            this.setBaseDN(body.getBaseDN());
            this.setIdentity(body.getIdentity());
            this.setServiceName(body.getServiceName());
        }
    }


    @JsonTypeName(value = "AAD")
    public static @Data class AzureADCredentialBody extends SyncHttpEntity {

        private String applicationId;
        private String secretKey;
        private String tenantId;

        public AzureADCredentialBody() {
            this.setProvider(ProviderType.AAD);
        }

        @Override
        public void populateFromSync(SyncHttpEntity sync) {
            super.populateFromSync(sync);
            // Same precondition: sync must be an AzureADCredentialBody or the cast fails.
            AzureADCredentialBody body = (AzureADCredentialBody) sync;
            this.setApplicationId(body.getApplicationId());
            this.setSecretKey(body.getSecretKey());
            this.setTenantId(body.getTenantId());
        }
    }


    @JsonTypeName(value = "INTUNE_AAD")
    public static @Data class AzureIntuneADCredentialBody extends SyncHttpEntity {

        private String applicationId;
        private String secretKey;
        private String tenantId;


        public AzureIntuneADCredentialBody() {
            this.setProvider(ProviderType.INTUNE_AAD);
        }

        @Override
        public void populateFromSync(SyncHttpEntity sync) {
            super.populateFromSync(sync);
            AzureIntuneADCredentialBody body = (AzureIntuneADCredentialBody) sync;
            this.setApplicationId(body.getApplicationId());
            this.setSecretKey(body.getSecretKey());
            this.setTenantId(body.getTenantId());
            // Runs after the base copy, so whatever provider the source held, the result always
            // reports INTUNE_AAD.
            this.setProvider(ProviderType.INTUNE_AAD);
        }
    }


    @JsonTypeName(value = "SCIM")
    public static @Data class SCIMCredentialBody extends SyncHttpEntity {

        private String host;
        private Integer port;
        private String accountPass;
        private Boolean useSecure;

        public SCIMCredentialBody() {
            this.setProvider(ProviderType.SCIM);
        }

        @Override
        public void populateFromSync(SyncHttpEntity sync) {
            super.populateFromSync(sync);
            // Same precondition: sync must be a SCIMCredentialBody or the cast fails.
            SCIMCredentialBody body = (SCIMCredentialBody) sync;
            this.setAccountPass(body.getAccountPass());
            this.setHost(body.getHost());
            this.setPort(body.getPort());
            this.setUseSecure(body.getUseSecure());

        }
    }

}
