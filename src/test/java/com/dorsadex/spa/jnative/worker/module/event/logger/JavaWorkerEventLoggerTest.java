/*
 * Checks against a RabbitMQ broker the worker event logger, which sends to the queue named under
 * eventQueueName in the held task's metadata. One test sets a task on the TaskContextHolder, logs
 * an info and an error, clears the task in a finally block, and reads back two JSON messages
 * carrying the step execution and input task ids and the metadata. The other checks that with no
 * task held a WARN status is recorded instead, and that WorkerEventService drops or rethrows a
 * send failure according to its flag.
 */
package com.dorsadex.spa.jnative.worker.module.event.logger;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import com.dorsadex.spa.core.execution.api.event.EventLog;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.worker.event.WorkerEventService;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.processor.TaskContextHolder;
import com.dorsadex.spa.jnative.worker.module.event.EventLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The worker's event logger on the local RabbitMQ, sharing the trigger test's context.
 */
@SpringBootTest(properties = "execution.ct.event.queue.name=test.ct.events")
@ActiveProfiles({"trigger", "ct-worker"})
class JavaWorkerEventLoggerTest {
    private static final String TASK_EVENT_QUEUE_NAME = "test.worker.events";
    @Autowired
    private EventLogger eventLogger;
    @Autowired
    private TaskContextHolder taskContextHolder;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;

    @Test
    void messagesOfTheHeldTaskGoToItsEventQueue() throws Exception {
        // Declared and purged here because only this test reads this queue.
        amqpAdmin.declareQueue(new Queue(TASK_EVENT_QUEUE_NAME, false));
        amqpAdmin.purgeQueue(TASK_EVENT_QUEUE_NAME, false);
        // The task is held for the current thread only, so the logging below must run on this same
        // thread to see it.
        taskContextHolder.setTask(new TaskInputContext(11L, 22L), Map.of("eventQueueName", TASK_EVENT_QUEUE_NAME));
        try {
            eventLogger.getEventLogger().info("processing {}", "task");
            eventLogger.getEventLogger().error("failed", new IllegalStateException("boom"));
        } finally {
            // The finally block clears the thread-local task even if logging throws, so it cannot
            // leak into the test that expects no task.
            taskContextHolder.setTask(null, null);
        }

        JsonNode info = receive();
        assertThat(info.at("/event/name").asText()).isEqualTo("Java worker processing log message");
        assertThat(info.at("/event/stepExecutionId").asLong()).isEqualTo(11L);
        assertThat(info.at("/event/inputTaskId").asLong()).isEqualTo(22L);
        assertThat(info.at("/event/description").asText()).isEqualTo("processing task");
        assertThat(info.at("/event/fullDescription").isNull()).isTrue();
        assertThat(info.at("/event/levelType").asText()).isEqualTo("INFO");
        assertThat(info.at("/event/creationTime").asLong()).isEqualTo(info.get("time").asLong()).isPositive();
        // The task metadata travels unchanged as the message's metadata.
        assertThat(info.at("/metadata/eventQueueName").asText()).isEqualTo(TASK_EVENT_QUEUE_NAME);
        JsonNode error = receive();
        assertThat(error.at("/event/levelType").asText()).isEqualTo("ERROR");
        assertThat(error.at("/event/fullDescription").asText()).contains("IllegalStateException: boom");
        // Exactly two messages are expected; a third within 500 ms would mean an extra send.
        assertThat(rabbitTemplate.receive(TASK_EVENT_QUEUE_NAME, 500)).isNull();
    }

    @Test
    void noTaskSendsNothingAndSendFailuresFollowTheFlag() {
        // Runs with no task held, which relies on the other test having cleared its task.
        eventLogger.getEventLogger().warn("no task");
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertThat(loggerContext.getStatusManager().getCopyOfStatusList())
                .anyMatch(status -> status.getLevel() == Status.WARN && status.getMessage().contains("[WARN:no task]"));

        // Port 1 on localhost is expected to refuse connections, so every send through this
        // template fails with an AmqpException.
        WorkerEventService failingService = new WorkerEventService(new RabbitTemplate(new CachingConnectionFactory("localhost", 1)));
        // An empty log: unset fields serialize as nulls, and the creation time as 0.
        WorkerEvent<EventLog> workerEvent = new WorkerEvent<>(new EventLog.EventLogBuilder().build(), 1L);
        // With ignoreFailure true the failure must be swallowed; any exception here would fail the
        // test.
        failingService.sendEvent(TASK_EVENT_QUEUE_NAME, workerEvent, true);
        // The same failure with ignoreFailure false must reach the caller.
        assertThatThrownBy(() -> failingService.sendEvent(TASK_EVENT_QUEUE_NAME, workerEvent, false))
                .isInstanceOf(AmqpException.class);
    }

    private JsonNode receive() throws Exception {
        return new ObjectMapper().readTree(rabbitTemplate.receive(TASK_EVENT_QUEUE_NAME, 5000).getBody());
    }
}
