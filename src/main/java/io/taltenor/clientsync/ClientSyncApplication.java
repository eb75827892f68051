package io.taltenor.clientsync;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts the client sync service. Async is enabled so SynchronizationProcessingService.process runs
 * in the background.
 */
@SpringBootApplication
@EnableAsync
public class ClientSyncApplication {

    /**
     * Entry point. Spring Boot scans for components from this class's package downward, so beans
     * outside io.taltenor.clientsync are not picked up.
     */
    public static void main(String[] args) {
        SpringApplication.run(ClientSyncApplication.class, args);
    }
}
