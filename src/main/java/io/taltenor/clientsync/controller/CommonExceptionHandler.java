/*
 * Turns exceptions thrown by controllers into JSON error responses that hold a status object, the
 * current trace id and a list of messages. Each handler picks an HTTP status and builds the body
 * through buildErrorResponse. Client errors are logged at info through logClientException, which
 * returns the body it was given, and server errors are logged at warn. Validation failures become
 * 403 instead of 400 when an authorization constraint is involved, and PermissionDeniedException
 * always maps to 403. Spring picks the handler whose declared exception type is closest to the
 * thrown one, so the catch-all Exception handler applies only when no more specific handler
 * matches.
 */
package io.taltenor.clientsync.controller;

import brave.Span;
import brave.Tracer;
import brave.propagation.TraceContext;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.metadata.ConstraintDescriptor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

@Slf4j
@RestControllerAdvice
public class CommonExceptionHandler {
    private final Supplier<String> traceIdSupplier;

    /**
     * The tracer is optional. When it is absent, or there is no current span, the supplier yields
     * null, because Optional.map turns a null result into empty. The id is read on each call, so
     * it belongs to the span that is active when the error response is built.
     */
    public CommonExceptionHandler(Optional<Tracer> tracer){
        this.traceIdSupplier = () -> tracer.map(Tracer::currentSpan)
                .map(Span::context)
                .map(TraceContext::traceIdString)
                .orElse(null);
    }

    /**
     * Wraps the single message so that every body carries errors as a collection.
     */
    Object buildErrorResponse(HttpStatus status,
                              String message) {
        return buildErrorResponse(status, Collections.singleton(message));
    }

    /**
     * Produces a body such as
     * {"status":{"code":403,"label":"Forbidden"},"traceId":"...","errors":[...]}, where the label
     * is the status's standard reason phrase. A HashMap is used so that a null traceId can be
     * stored.
     */
    Object buildErrorResponse(HttpStatus status,
                              Collection<String> messages) {

        Map<String, Object> errorResponse = new HashMap<>();
        Map<String, Object> statusResponse = new HashMap<>();

        statusResponse.put("code", status.value());
        statusResponse.put("label", status.getReasonPhrase());

        errorResponse.put("status", statusResponse);
        errorResponse.put("traceId", traceIdSupplier.get());
        errorResponse.put("errors", messages);

        return new ResponseEntity(errorResponse, status);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    Object handleException(MethodArgumentNotValidException e,
                           HttpServletResponse response) {

        // A field error counts as an authorization failure when any of its message codes starts
        // with "Auth", and that switches the status to 403.
        final boolean isAuthConstraint = e.getBindingResult().getFieldErrors().stream()
                .map(DefaultMessageSourceResolvable::getCodes)
                .flatMap(Arrays::stream)
                .anyMatch(code -> code.startsWith("Auth"));

        final HttpStatus status = isAuthConstraint ? HttpStatus.FORBIDDEN : HttpStatus.BAD_REQUEST;
        // The status is set on the servlet response as well as on the returned ResponseEntity.
        response.setStatus(status.value());

        // Each message reads "field: default message". Collecting into a Set drops duplicates and
        // gives no stable order.
        final Set<String> messages = e.getBindingResult()
                .getFieldErrors()
                .stream()
                .map(fe -> fe.getField() + ": " + fe.getDefaultMessage())
                .collect(Collectors.toSet());

        return logClientException(e, buildErrorResponse(status, messages));
    }

    @ExceptionHandler(ConstraintViolationException.class)
    Object handleException(ConstraintViolationException e, HttpServletResponse response) {

        // Annotations from packages under io.taltenor.auth. mark an authorization constraint,
        // which makes the response 403 rather than 400.
        final boolean isAuthConstraint = e.getConstraintViolations().stream()
                .map(ConstraintViolation::getConstraintDescriptor)
                .map(ConstraintDescriptor::getAnnotation)
                .map(Annotation::annotationType)
                .map(Class::getPackage)
                .map(Package::getName)
                .anyMatch(pName -> pName.startsWith("io.taltenor.auth."));


        final HttpStatus status = isAuthConstraint ? HttpStatus.FORBIDDEN : HttpStatus.BAD_REQUEST;
        response.setStatus(status.value());

        // Only the violation messages are returned, without property paths, and duplicates
        // collapse in the Set.
        final Set<String> messages = e.getConstraintViolations()
                .stream()
                .map(ConstraintViolation::getMessage)
                .collect(Collectors.toSet());

        return logClientException(e, buildErrorResponse(status, messages));
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    Object handleException(HttpRequestMethodNotSupportedException e) {

        // For example, a DELETE sent to an endpoint that supports only GET gives "The HTTP Request
        // method DELETE is not supported ... Supported methods: [GET]".
        String message = "The HTTP Request method " + e.getMethod() +
                " is not supported by the operation called.  Supported methods: " +
                Arrays.toString(e.getSupportedMethods());

        return logClientException(e, buildErrorResponse(HttpStatus.METHOD_NOT_ALLOWED, message));
    }

    @ExceptionHandler(ResourceAccessException.class)
    Object handleException(ResourceAccessException e) {

        // A failed outbound I/O call is reported as 503, carrying the exception's own message.
        return logClientException(e, buildErrorResponse(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage()));
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    Object handleException(HttpMediaTypeNotSupportedException e) {

        // The supported types are joined with ", ", for example "application/json,
        // application/xml".
        String message = "The HTTP Request specified content type " + e.getContentType() +
                " which is not supported by the operation called.  Supported content types are: " +
                e.getSupportedMediaTypes()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", "));

        return logClientException(e, buildErrorResponse(HttpStatus.UNSUPPORTED_MEDIA_TYPE, message));
    }

    @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    Object handleException(HttpMediaTypeNotAcceptableException e) {

        String message = "The HTTP Request asked for a response content type, via the Accept header, " +
                " which is not supported by the operation called.  Producable content types are: " +
                e.getSupportedMediaTypes()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(", "));

        return logClientException(e, buildErrorResponse(HttpStatus.NOT_ACCEPTABLE, message));
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    Object handleException(NoHandlerFoundException e) {

        return logClientException(e, buildErrorResponse(HttpStatus.NOT_FOUND, e.getMessage()));
    }

    /**
     * Malformed or missing request input becomes 400 with the exception's own message, and so does
     * an IllegalArgumentException thrown from application code.
     */
    @ExceptionHandler({
            IllegalArgumentException.class,
            MissingServletRequestParameterException.class,
            ConversionNotSupportedException.class,
            TypeMismatchException.class,
            HttpMessageNotReadableException.class,
            MissingPathVariableException.class,
            BindException.class,
            MissingServletRequestPartException.class
    })
    Object handleOtherClientException(Exception e) {

        return logClientException(e, buildErrorResponse(HttpStatus.BAD_REQUEST, e.getMessage()));
    }

    /**
     * Anything not matched above, including any Exception subtype without a closer handler,
     * becomes 500 with a fixed message, so exception details aren't sent to the client; the full
     * exception is logged instead.
     */
    @ExceptionHandler({
            ServletRequestBindingException.class,
            HttpMessageNotWritableException.class,
            AsyncRequestTimeoutException.class,
            IllegalStateException.class,
            Exception.class,
            Error.class
    })
    Object handleOtherServerException(Exception e) {

        logServerException(e);

        return buildErrorResponse(
                HttpStatus.INTERNAL_SERVER_ERROR,
                "An error occurred while processing your request.  We closely monitor for errors and will investigate.  If this persists, please contact us via a support channel for additional information.");
    }

    /**
     * The exception passed after the two placeholder arguments is taken by SLF4J as the throwable,
     * so its stack trace is logged too. The response is returned unchanged, which lets a handler
     * log and return in one expression.
     */
    Object logClientException(Exception e, Object response) {
        log.info("Client Error: {}\nSending client error response: {}",
                e.getClass().getSimpleName(),
                response,
                e);

        return response;
    }

    /**
     * The same trailing-throwable rule applies here, and the log line holds the class name and
     * message at warn level.
     */
    void logServerException(Exception e) {
        log.warn("SERVER ERROR: {} {}",
                e.getClass().getSimpleName(),
                e.getMessage(),
                e);
    }


    /**
     * AuthUtilService throws this for every denied check, including failures to resolve the
     * resource path, and it always carries the same fixed message.
     */
    public static class PermissionDeniedException extends RuntimeException {
        private static final long serialVersionUID = 5287863665627512401L;

        public PermissionDeniedException() {
            super("The client lacks authorization to complete the request.");
        }
    }

    /**
     * Maps the denial to 403, setting that status on the servlet response and in the body.
     */
    @ExceptionHandler(PermissionDeniedException.class)
    Object handleException(PermissionDeniedException e, HttpServletResponse response) {
        final HttpStatus status = HttpStatus.FORBIDDEN;
        response.setStatus(status.value());

        return logClientException(e, buildErrorResponse(status, e.getMessage()));
    }

}
