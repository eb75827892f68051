/*
 * Maps each endpoint type to a short string code; convert finds a type by exact, case-sensitive
 * code and throws IllegalArgumentException for any unknown code, including null.
 */
package io.taltenor.clientsync.service.edge;

public enum EndpointType {
    Client("CL"),
    ZitiClient("ZTCL"),
    HostedZitiBridgeGateway("ZTGW"),
    ZitiBridgeGateway("ZTNHGW"),
    HostedAwsGateway("GW"),
    AwsPrivateGateway("AWSCPEGW"),
    VCpeGateway("VCPEGW"),
    AzureVirtualWanGateway("AVWGW"),
    AzureStackGateway("AZSGW"),
    AzurePrivateGateway("AZCPEGW"),
    HighAvailabilityGateway("HAGW"),
    GoogleCloudPlatformGateway("GCPCPEGW"),
    AliCloudGateway("ALICPEGW");

    private final String code;

    EndpointType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear scan over all 13 constants: convert("GW") returns HostedAwsGateway, while "gw"
     * throws.
     */
    public static EndpointType convert(String code) {
        for (EndpointType endpointType : EndpointType.values()) {
            if (endpointType.code.equals(code)) {
                return endpointType;
            }
        }
        throw new IllegalArgumentException("Not a valid Endpoint Type");
    }

}
