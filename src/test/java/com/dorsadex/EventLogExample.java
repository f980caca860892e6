/*
 * Starts a Spring Boot context with the trigger and ct-worker profiles, builds a trigger logger
 * for a pipeline and a worker logger for a held task, sends the same messages through both, then
 * drains and prints what reached the two queues. Queues are declared and purged before any
 * logging, so the printout holds only this run's messages. The task context is set before the
 * worker logger is used and cleared before the queues are read.
 */
package com.dorsadex;

import com.dorsadex.connector.trigger.api.Pipeline;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.connector.trigger.event.TriggerEventLoggerFactory;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.processor.TaskContextHolder;
import com.dorsadex.spa.jnative.worker.module.event.EventLogger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs both loggers as the worker and the trigger connector would: the first argument is a BP
 * definition uuid, the rest are messages, and --execution.ct.event.queue.name names the CT queue.
 */
@SpringBootApplication
public class EventLogExample {
    /**
     * Given to the worker through the task metadata under the key eventQueueName.
     */
    private static final String WORKER_EVENT_QUEUE_NAME = "worker.events";

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(EventLogExample.class);
        application.setAdditionalProfiles("trigger", "ct-worker");
        try (ConfigurableApplicationContext context = application.run(args)) {
            // Index 0 must be the BP definition uuid, so running with no arguments throws
            // IndexOutOfBoundsException here.
            List<String> arguments = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            Logger triggerLogger = context.getBean(TriggerEventLoggerFactory.class)
                    .buildEventLogger(new PipelineContext(new Pipeline("example-pipeline", arguments.get(0))))
                    .getEventLogger();
            String ctEventQueueName = context.getEnvironment().getProperty("execution.ct.event.queue.name");
            AmqpAdmin amqpAdmin = context.getBean(AmqpAdmin.class);
            // List.of rejects null, so a missing execution.ct.event.queue.name property fails here
            // with a NullPointerException.
            for (String queueName : List.of(ctEventQueueName, WORKER_EVENT_QUEUE_NAME)) {
                amqpAdmin.declareQueue(new Queue(queueName, false));
                // Purging removes messages left by earlier runs; declaring first makes sure the
                // queue exists to purge.
                amqpAdmin.purgeQueue(queueName, false);
            }
            TaskContextHolder taskContextHolder = context.getBean(TaskContextHolder.class);
            taskContextHolder.setTask(new TaskInputContext(1L, 2L), Map.of("eventQueueName", WORKER_EVENT_QUEUE_NAME));
            Logger workerLogger = context.getBean(EventLogger.class).getEventLogger();
            for (Logger logger : List.of(triggerLogger, workerLogger)) {
                // skip(1) leaves out the BP uuid; each remaining argument becomes one info
                // message.
                arguments.stream().skip(1).forEach(logger::info);
                logger.error("Example failure", new IllegalStateException("example"));
            }
            // Clears this thread's task so no stale context remains.
            taskContextHolder.setTask(null, null);
            RabbitTemplate rabbitTemplate = context.getBean(RabbitTemplate.class);
            for (String queueName : List.of(ctEventQueueName, WORKER_EVENT_QUEUE_NAME)) {
                // Receives with a 1000 ms timeout until null comes back, that is, until the queue
                // has stayed empty for a second.
                for (Message message; (message = rabbitTemplate.receive(queueName, 1000)) != null; ) {
                    System.out.println(queueName + ": " + new String(message.getBody(), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
