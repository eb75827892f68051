/*
 * The two metric categories; Jackson writes each by its constant name.
 */
package io.taltenor.clientsync.event;

public enum MetricType {
    NC_SYSTEM_EVENT,
    MOP_EVENT
}
