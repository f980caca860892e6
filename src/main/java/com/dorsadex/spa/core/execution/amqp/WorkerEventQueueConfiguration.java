package com.dorsadex.spa.core.execution.amqp;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Defines the template that sends worker events, over Spring Boot's RabbitMQ connection factory
 * (the spring.rabbitmq.* settings).
 */
@Configuration
public class WorkerEventQueueConfiguration {

    /**
     * The method name is the bean name that WorkerEventService's qualifier asks for; renaming it
     * breaks that injection.
     */
    @Bean
    public RabbitTemplate rabbitTemplateWorkerEventQueue(ConnectionFactory connectionFactory) {
        return new RabbitTemplate(connectionFactory);
    }
}
