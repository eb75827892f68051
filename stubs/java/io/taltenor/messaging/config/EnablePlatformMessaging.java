// Stand-in for the platform's messaging set-up (io.taltenor.messaging), which no registry serves:
// it brings the "Platform-Private" topic exchange and the JSON "platformMessageConverter".
package io.taltenor.messaging.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(PlatformMessagingConfiguration.class)
public @interface EnablePlatformMessaging {
}
