/*
 * Checks whether the caller's authorization context may create, read, update or delete client-sync
 * resources under a network, and throws PermissionDeniedException when it may not. Each public
 * validate method passes into validate. That method builds a resource path from the sync id if
 * there is one, the network id and the network's group id. It then asks the context whether the
 * action is allowed on the client-sync type. Group ids come from a ten-minute cache filled through
 * NetworkService, the resource types are looked up once and lazily from the auth entity resolver,
 * and any failure while building the path is reported as a denial.
 */
package io.taltenor.clientsync.controller;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.clientsync.service.NetworkService;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.Value;

import org.springframework.stereotype.Service;

@Service
public class AuthUtilService {
    private static final String NETWORK_DOMAIN = "io.taltenor.network";
    private static final String CLIENT_SYNC_TYPE = "client-sync";

    private static final String CREATE_ACTION = "create";
    private static final String READ_ACTION = "read";
    private static final String UPDATE_ACTION = "update";
    private static final String DELETE_ACTION = "delete";

    private final AuthEntityResolver authEntityResolver;
    /**
     * Maps a network id to its network-group id, and an entry is loaded again from NetworkService
     * ten minutes after it was written. When the network isn't found the loader throws, so get
     * fails and no entry is stored.
     */
    private final LoadingCache<UUID, UUID> networkGroupIdByNetworkIdCache;
    /**
     * Null until the first buildPath call. refreshAuthSettings sets it and nothing here clears it,
     * so the resolved types are kept for the life of the service.
     */
    private volatile AuthSettings authSettings;

    public AuthUtilService(AuthEntityResolver authEntityResolver, NetworkService networkService) {
        this.authEntityResolver = authEntityResolver;
        final CacheLoader<UUID, UUID> networkGroupIdResolver = CacheLoader.from((networkId) ->
            networkService.getNetwork(networkId).orElseThrow().getNetworkGroupId());
        this.networkGroupIdByNetworkIdCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(networkGroupIdResolver);
    }

    /**
     * Synchronized so that requests arriving together at first use resolve the types only once;
     * every later call still takes the lock.
     */
    private synchronized AuthUtilService.AuthSettings getAuthSettings() {
        if (authSettings == null) {
            refreshAuthSettings();
        }

        return authSettings;
    }

    private synchronized void refreshAuthSettings() {
        // Each orElseThrow fails when the domain or a resource type isn't registered. The
        // exception reaches validate and becomes a denial, and authSettings stays null, so the
        // next request tries again.
        final Domain networkDomain = authEntityResolver.getDomain(NETWORK_DOMAIN).orElseThrow();
        final ResourceType networkGroupType = authEntityResolver.getResourceType("network-group", networkDomain.getId()).orElseThrow();
        final ResourceType networkType = authEntityResolver.getResourceType("network", networkDomain.getId()).orElseThrow();
        final ResourceType clientSyncType = authEntityResolver.getResourceType(CLIENT_SYNC_TYPE, networkDomain.getId()).orElseThrow();

        this.authSettings = new AuthSettings(networkDomain, networkGroupType, networkType, clientSyncType);
    }

    public void validateCreate(final UUID networkId) {
        validate(networkId, null, CREATE_ACTION);
    }

    public void validateRead(final UUID networkId) {
        validate(networkId, null, READ_ACTION);
    }

    public void validateRead(final UUID networkId, final UUID syncId) {
        validate(networkId, syncId, READ_ACTION);
    }

    public void validateUpdate(final UUID networkId, final UUID syncId) {
        validate(networkId, syncId, UPDATE_ACTION);
    }

    public void validateDelete(final UUID networkId, final UUID syncId) {
        validate(networkId, syncId, DELETE_ACTION);
    }

    /**
     * Denies when no authorization context is present, when the path can't be built, or when the
     * context refuses the action; it returns normally only when the action is allowed.
     */
    private void validate(final UUID networkId, final UUID syncId, final String action) {
        AuthorizationContext context = AuthorizationContext.getContext();
        if (context == null) {
            throw new CommonExceptionHandler.PermissionDeniedException();
        }

        ResourceIdPath syncResourceIdPath = null;
        try {
            syncResourceIdPath = buildPath(networkId, syncId);
        } catch (Exception e) {
            throw new CommonExceptionHandler.PermissionDeniedException();
        }

        final boolean isAuthorized = context.isAuthorized(NETWORK_DOMAIN, CLIENT_SYNC_TYPE, action, syncResourceIdPath);

        if (isAuthorized) {
            return;
        }

        throw new CommonExceptionHandler.PermissionDeniedException();
    }

    private ResourceIdPath buildPath(final UUID networkId, final UUID syncId) throws ExecutionException {
        final UUID networkGroupId = networkGroupIdByNetworkIdCache.get(networkId);
        final AuthUtilService.AuthSettings authSettings = getAuthSettings();

        ResourceIdPath.Builder builder = null;
        // With a sync id the path runs client-sync(syncId) → network(networkId) →
        // network-group(groupId). Without one, as in create and network-level reads, it runs
        // network(networkId) → network-group(groupId).
        if (syncId != null) {
            builder = ResourceIdPath.to(authSettings.clientSyncType, syncId)
                    .withParent(authSettings.networkType, networkId);
        } else {
            builder = ResourceIdPath.to(authSettings.networkType, networkId);
        }

        return builder
                .withParent(authSettings.networkGroupType, networkGroupId)
                .build();
    }

    private static final @Value
    class AuthSettings {
        private Domain networkDomain;
        private ResourceType networkGroupType;
        private ResourceType networkType;
        private ResourceType clientSyncType;
    }

}
