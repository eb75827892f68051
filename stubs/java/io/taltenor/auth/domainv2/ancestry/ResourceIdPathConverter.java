// Stand-in for the sign-in service's path converter (io.taltenor.auth), imported by the
// application's configuration; the stand-in has nothing to convert.
package io.taltenor.auth.domainv2.ancestry;

public class ResourceIdPathConverter {
}
