/*
 * Two-valued network classification, stored as the networkType of each Synchronization.
 */
package io.taltenor.clientsync.datasource;

public enum NetworkType {
    CORE,
    EDGE;
}
