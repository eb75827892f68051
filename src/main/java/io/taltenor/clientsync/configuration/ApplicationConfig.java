/*
 * Wires the service's Spring beans: a shared REST client, inter-service token handling, the auth
 * client and resource resolver, the JSON mapper, a diagnostics filter, and the clients for edge,
 * core, events and secrets. Most beans come in profile-split pairs, so the test profile gets mock
 * implementations while other profiles build real ones from required properties. The
 * RestServiceClient feeds the InterServiceTokenProvider, and both feed the edge, core and auth
 * clients. The resource resolver then needs the auth client and the default Domain, which is
 * fetched from the auth service while the context starts.
 */
package io.taltenor.clientsync.configuration;

import brave.Tracer;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventServiceMock;
import io.taltenor.clientsync.event.EventServiceSns;
import io.taltenor.clientsync.httpentity.GroupListHttpEntity;
import io.taltenor.clientsync.httpentity.ProcessListHttpEntity;
import io.taltenor.clientsync.httpentity.SyncListHttpEntity;
import io.taltenor.clientsync.service.core.CoreClient;
import io.taltenor.clientsync.service.core.MockCoreClient;
import io.taltenor.clientsync.service.core.StandardCoreClient;
import io.taltenor.clientsync.service.edge.EdgeClient;
import io.taltenor.clientsync.service.edge.MockEdgeClient;
import io.taltenor.clientsync.service.edge.StandardEdgeClient;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.common.util.secretmanager.AwsSecretManagerTemplate;
import io.taltenor.common.util.secretmanager.MockSecretManagerTemplate;
import io.taltenor.common.util.secretmanager.SecretManagerTemplate;
import io.taltenor.messaging.config.EnablePlatformMessaging;

import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@ComponentScan
@EnablePlatformMessaging
@Import({
        InvalidTokenControllerAdvice.class,
        AuthorizationStrategy.AutoConfig.class,
        ResourceIdPathConverter.class,
        AuthorizationContext.class
})
public class ApplicationConfig {

    // One RestServiceClient, built on Spring Boot's RestTemplateBuilder, is injected into the
    // token provider, the auth client and the edge and core clients.
    @Bean
    public RestServiceClient restServiceClient(RestTemplateBuilder restTemplateBuilder) {
        return new RestServiceClient(restTemplateBuilder);
    }

    @Profile("!test")
    @Bean
    public JwtConsumer jwtConsumer() {
        // A token is accepted only when its audience includes one of these two values.
        return new JwtConsumerBuilder()
                .setDisableRequireSignature()
                .setSkipSignatureVerification()
                .setExpectedAudience("io.taltenor.network", "io.taltenor.clientsync")
                .build();
    }

    @Profile("!test")
    @Bean
    public InterServiceTokenProvider interServiceTokenProvider(
            Environment env,
            RestServiceClient restServiceClient,
            @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        // getRequiredProperty throws IllegalStateException for a missing key, so any absent
        // issuer, audience, client id or secret property stops context startup.
        final Auth0JwtValidator auth0JwtValidator =
                new Auth0JwtValidator(
                        env.getRequiredProperty("io.taltenor.auth.provider.auth0.issuer"),
                        env.getRequiredProperty("io.taltenor.auth.provider.auth0.audience"),
                        true);

        return new InterServiceTokenProvider(
                env.getRequiredProperty("io.taltenor.clientsync.provider.auth0.clientId"),
                env.getRequiredProperty("io.taltenor.clientsync.provider.auth0.clientSecret"),
                restServiceClient,
                auth0JwtValidator,
                authServiceUrl);
    }

    // Package-private, but still a bean. It reads the same auth service URL property as the token
    // provider, so both talk to one auth service.
    @Profile("!test")
    @Bean
    AuthClientV2 authClientV2(RestServiceClient restServiceClient,
                              InterServiceTokenProvider tokenProvider,
                              @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        return new AuthClientV2(restServiceClient, tokenProvider, authServiceUrl);
    }

    @Bean
    public ObjectMapper getObjectMapper() {
        // The custom serializers control how the three list entities and their HAL response
        // wrappers are written as JSON.
        ObjectMapper objectMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addSerializer(GroupListHttpEntity.class, new GroupListHttpEntity.GroupListSerializer());
        module.addSerializer(GroupListHttpEntity.HalResponse.class, new GroupListHttpEntity.HalResponse.GroupListHalSerializer());
        module.addSerializer(ProcessListHttpEntity.class, new ProcessListHttpEntity.ProcessListSerializer());
        module.addSerializer(ProcessListHttpEntity.HalResponse.class, new ProcessListHttpEntity.HalResponse.ProcessListHalSerializer());
        module.addSerializer(SyncListHttpEntity.class, new SyncListHttpEntity.SyncListSerializer());
        module.addSerializer(SyncListHttpEntity.HalResponse.class, new SyncListHttpEntity.HalResponse.SyncListHalSerializer());
        objectMapper.registerModule(module);
        // JavaTimeModule lets this mapper read and write java.time values.
        objectMapper.registerModule(new JavaTimeModule());

        return objectMapper;
    }

    // None of these three properties has a default, so each must be defined or the context fails
    // to start.
    @Bean
    public DiagnosticsServletFilter diagnosticsServletFilter(
            @Value("${spring.application.name}") String applicationName,
            @Value("${build.project.version}") String buildVersion,
            @Value("${build.timestamp}") String buildTimestamp) {
        return new DiagnosticsServletFilter(applicationName, buildVersion, buildTimestamp);
    }

    // This bean is created under exactly the same profiles as eventServiceSns, its only consumer
    // here.
    @Profile("!test & !development")
    @Bean
    public AmazonSNS snsClient() {
        // Regions.getCurrentRegion returns null when the SDK cannot detect a region from its host,
        // and in that case US_EAST_1 is used.
        Region region = Regions.getCurrentRegion() == null ? Region.getRegion(Regions.US_EAST_1) : Regions.getCurrentRegion();
        // The builder takes the region as a string, so the Region is passed in its string form.
        return AmazonSNSClientBuilder.standard().withRegion(region + "").build();
    }

    // The real client is paired with mockEdgeClient under the opposite profile, so each profile
    // gets exactly one EdgeClient.
    @Profile("!test")
    @Bean
    public EdgeClient edgeClient(
            RestServiceClient restServiceClient,
            @Value("${io.taltenor.edge.serviceUrl}")String edgeServiceBaseUrl,
            InterServiceTokenProvider interServicetokenProvider,
            @Value("${io.taltenor.clientsync.email.subject}")String subject,
            @Value("${io.taltenor.clientsync.email.from}")String from) {

        return new StandardEdgeClient(
                restServiceClient,
                edgeServiceBaseUrl,
                interServicetokenProvider,
                subject,
                from);
    }

    @Profile("test")
    @Bean
    public EdgeClient mockEdgeClient() {
        return new MockEdgeClient();
    }

    // Like the edge client, this shares the email subject property and the token provider, but it
    // has no sender address.
    @Profile("!test")
    @Bean
    public CoreClient coreClient(
            RestServiceClient restServiceClient,
            @Value("${io.taltenor.core.serviceUrl}")String coreServiceBaseUrl,
            InterServiceTokenProvider interServicetokenProvider,
            @Value("${io.taltenor.clientsync.email.subject}")String subject) {

        return new StandardCoreClient(
                restServiceClient,
                coreServiceBaseUrl,
                interServicetokenProvider,
                subject);
    }

    @Profile("test")
    @Bean
    public CoreClient mockCoreClient() {
        return new MockCoreClient();
    }

    // Events use a split different from the other clients: development also gets the mock
    // EventService while still using the real edge and core clients.
    @Profile("!test & !development")
    @Bean
    public EventService eventServiceSns(
            AmazonSNS snsClient,
            @Value("${clientsync.event.snsClient.topicName}") String topicName,
            Tracer tracer) {
        return new EventServiceSns(snsClient, topicName, tracer);
    }

    @Profile({"test", "development"})
    @Bean
    public EventService eventServiceMock() {
        return new EventServiceMock();
    }

    // Without properties the region defaults to us-east-1 and retries to 15.
    @Profile("!test")
    @Bean
    public SecretManagerTemplate getSecretManagerTemplate(
            @Value("${cloud.aws.region.static:us-east-1}") String awsRegion,
            @Value("${secret-manager.max-retries:15}") int maxRetryAttempts) {
        return new AwsSecretManagerTemplate(awsRegion, maxRetryAttempts);
    }

    @Profile("test")
    @Bean
    public SecretManagerTemplate getSecretManagerTemplateMock() {
        return new MockSecretManagerTemplate();
    }

    // Both cache TTLs default to 21600 seconds, which is 6 hours.
    @Profile("!test")
    @Bean
    public StandardResourceResolver resourceResolver(
            AuthClientV2 authClient,
            Domain defaultDomain,
            @Value("${io.taltenor.auth.pathCacheTtlSeconds:21600}") int pathCacheTtlSeconds,
            @Value("${io.taltenor.auth.resourceActionCacheTtlSeconds:21600}") int resourceActionCacheTtlSeconds) {
        return new StandardResourceResolver(
                authClient,
                defaultDomain,
                pathCacheTtlSeconds,
                resourceActionCacheTtlSeconds);
    }

    @Profile("!test")
    @Bean
    public Domain domain(AuthEntityResolver authEntityResolver) {
        // The resolver and the default Domain are built at startup, so if this domain is absent
        // from the auth service the context fails with IllegalStateException.
        return authEntityResolver.getDomain("io.taltenor.management")
                .orElseThrow(() -> new IllegalStateException("Failed to load default Domain, io.taltenor.management, from the Auth Service."));
    }



}
