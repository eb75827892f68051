/*
 * Indexes every Processor bean by the network type it reports, so SynchronizationProcessingService
 * can pick the processor for a sync. Two processors reporting the same type make Collectors.toMap
 * throw IllegalStateException at construction; a type with no processor yields an empty Optional.
 */
package io.taltenor.clientsync.processor;

import io.taltenor.clientsync.datasource.NetworkType;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProcessorService {
    private final Map<NetworkType, Processor> processors;

    @Autowired
    public ProcessorService(final Set<Processor> allProcessors) {
        processors = allProcessors.stream().collect(Collectors.toMap(Processor::getNetworkType, Function.identity()));
    }

    public Optional<Processor> getProcessor(NetworkType networkType) {
        return Optional.ofNullable(processors.get(networkType));
    }
}
