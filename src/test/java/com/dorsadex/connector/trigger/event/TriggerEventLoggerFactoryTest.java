/*
 * Checks against a RabbitMQ broker what trigger event loggers send to the CT event queue, which
 * the properties attribute names and each test empties first. One test logs through two pipeline
 * loggers and reads the two JSON messages in order, checking that each carries its own pipeline's
 * BP uuid, the level, the formatted text and the stack trace. The other checks that a factory
 * built outside Spring refuses to build a logger, and that an empty BP uuid sends nothing but
 * leaves a logback WARN status.
 */
package com.dorsadex.connector.trigger.event;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import com.dorsadex.connector.trigger.api.Pipeline;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Trigger event loggers against the local RabbitMQ, in the context the module wires.
 */
@SpringBootTest(properties = "execution.ct.event.queue.name=" + TriggerEventLoggerFactoryTest.CT_EVENT_QUEUE_NAME)
@ActiveProfiles({"trigger", "ct-worker"})
class TriggerEventLoggerFactoryTest {
    // Static and final so the annotation can use it as a compile-time constant.
    static final String CT_EVENT_QUEUE_NAME = "test.ct.events";
    @Autowired
    private TriggerEventLoggerFactory triggerEventLoggerFactory;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;

    @BeforeEach
    void emptyQueue() {
        // Declaring first lets the purge work on a fresh broker; purging keeps each test from
        // reading messages left by another.
        amqpAdmin.declareQueue(new Queue(CT_EVENT_QUEUE_NAME, false));
        amqpAdmin.purgeQueue(CT_EVENT_QUEUE_NAME, false);
    }

    @Test
    void eachPipelineLoggerSendsItsMessagesTaggedWithItsBpUuid() throws Exception {
        // The {} placeholder is filled in, so the expected description is "started 1".
        triggerEventLoggerFactory.buildEventLogger(context("pipeline-1", "bp-1")).getEventLogger().info("started {}", 1);
        triggerEventLoggerFactory.buildEventLogger(context("pipeline-2", "bp-2")).getEventLogger()
                .error("failed", new IllegalStateException("boom"));

        JsonNode info = receive();
        assertThat(info.at("/event/name").asText()).isEqualTo("Trigger processing log message");
        assertThat(info.at("/event/bpDefinitionUuid").asText()).isEqualTo("bp-1");
        assertThat(info.at("/event/description").asText()).isEqualTo("started 1");
        // fullDescription stays null when no throwable is logged.
        assertThat(info.at("/event/fullDescription").isNull()).isTrue();
        assertThat(info.at("/event/levelType").asText()).isEqualTo("INFO");
        // The log's creation time and the event's time are expected to be the same positive value.
        assertThat(info.at("/event/creationTime").asLong()).isEqualTo(info.get("time").asLong()).isPositive();
        JsonNode error = receive();
        assertThat(error.at("/event/bpDefinitionUuid").asText()).isEqualTo("bp-2");
        assertThat(error.at("/event/levelType").asText()).isEqualTo("ERROR");
        assertThat(error.at("/event/fullDescription").asText()).contains("IllegalStateException: boom");
    }

    @Test
    void missingQueueNameOrBpUuidSendsNothing() {
        // Created with new, the factory gets no Spring injection; building a logger is expected to
        // throw IllegalStateException at once.
        assertThatThrownBy(() -> new TriggerEventLoggerFactory().buildEventLogger(context("pipeline-3", "bp-3")))
                .isInstanceOf(IllegalStateException.class);

        // An empty BP uuid is expected to yield a logger that sends nothing.
        triggerEventLoggerFactory.buildEventLogger(context("pipeline-4", "")).getEventLogger().warn("no uuid");

        // No message within 500 ms counts as nothing sent.
        assertThat(rabbitTemplate.receive(CT_EVENT_QUEUE_NAME, 500)).isNull();
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The unsent message is expected to be reported as a logback WARN status containing the
        // level and text as [WARN:no uuid].
        assertThat(loggerContext.getStatusManager().getCopyOfStatusList())
                .anyMatch(status -> status.getLevel() == Status.WARN && status.getMessage().contains("[WARN:no uuid]"));
    }

    private static PipelineContext context(String pipelineUuid, String bpUuid) {
        return new PipelineContext(new Pipeline(pipelineUuid, bpUuid));
    }

    private JsonNode receive() throws Exception {
        // Waits up to 5 s; if nothing arrives, receive returns null and getBody throws a
        // NullPointerException, failing the test.
        return new ObjectMapper().readTree(rabbitTemplate.receive(CT_EVENT_QUEUE_NAME, 5000).getBody());
    }
}
