// Stand-in for the platform's messaging set-up (io.taltenor.messaging): the beans that
// @EnablePlatformMessaging brings.
package io.taltenor.messaging.config;

import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformMessagingConfiguration {

    @Bean("Platform-Private")
    public TopicExchange platformPrivateExchange() {
        return new TopicExchange("Platform-Private", true, false);
    }

    @Bean("platformMessageConverter")
    public MessageConverter platformMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
