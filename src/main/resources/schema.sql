-- Tables of the client sync service, named after the row classes in io.taltenor.clientsync.datasource.
-- Ids are BINARY(16), written and matched through UNHEX of their hex text.
CREATE TABLE IF NOT EXISTS Provider (
    id BINARY(16) NOT NULL PRIMARY KEY,
    name VARCHAR(32) NOT NULL UNIQUE,
    createdAt TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS Synchronization (
    id BINARY(16) NOT NULL PRIMARY KEY,
    networkId BINARY(16) NOT NULL,
    providerId BINARY(16) NOT NULL,
    createdAt TIMESTAMP NULL,
    updatedAt TIMESTAMP NULL,
    networkType VARCHAR(16) NOT NULL,
    INDEX (networkId)
);

CREATE TABLE IF NOT EXISTS Connection (
    id BINARY(16) NOT NULL PRIMARY KEY,
    syncId BINARY(16) NOT NULL,
    name VARCHAR(255) NULL,
    host VARCHAR(255) NULL,
    port INT NULL,
    secure BOOLEAN NOT NULL DEFAULT FALSE,
    INDEX (syncId)
);

CREATE TABLE IF NOT EXISTS Configuration (
    id BINARY(16) NOT NULL PRIMARY KEY,
    syncId BINARY(16) NOT NULL,
    groupIds TEXT NULL,
    nameField VARCHAR(255) NULL,
    syncTime TIME NULL,
    syncFrequency INT NOT NULL DEFAULT 0,
    syncFrequencyMinutes INT NOT NULL DEFAULT 0,
    adminEmail VARCHAR(255) NULL,
    emailEndUsers BOOLEAN NOT NULL DEFAULT FALSE,
    deleteEndpointAutomatically BOOLEAN NOT NULL DEFAULT FALSE,
    autoSync BOOLEAN NOT NULL DEFAULT FALSE,
    syncDevices BOOLEAN NOT NULL DEFAULT FALSE,
    reissueExpiredEndpointsAutomatically BOOLEAN NOT NULL DEFAULT FALSE,
    INDEX (syncId)
);

CREATE TABLE IF NOT EXISTS Process (
    id BINARY(16) NOT NULL PRIMARY KEY,
    syncId BINARY(16) NOT NULL,
    identityId BINARY(16) NULL,
    startDt TIMESTAMP NULL,
    endDt TIMESTAMP NULL,
    success BOOLEAN NOT NULL DEFAULT FALSE,
    INDEX (syncId)
);
