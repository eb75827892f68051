// Stand-in for the sign-in service's controller advice (io.taltenor.auth), imported by the
// application's configuration: a request with an invalid token simply gets no authorization
// context, so nothing is left to handle here.
package io.taltenor.auth.clientv2;

public class InvalidTokenControllerAdvice {
}
