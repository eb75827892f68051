/*
 * Two-valued flag with the constants YES and NO.
 */
package io.taltenor.clientsync.service.edge;

public enum YesNo {
    YES, NO;
}
