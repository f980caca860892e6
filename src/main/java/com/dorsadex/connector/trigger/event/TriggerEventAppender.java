/*
 * Forwards logback events as trigger events. Each appended event becomes an EventLog tagged with
 * the BP definition uuid given at construction. The EventLog is wrapped in a WorkerEvent,
 * converted to an AMQP message by TaskMessageConverter, and sent through the RabbitTemplate with
 * the configured queue name as the routing key. When the uuid is null or empty, nothing is sent
 * and a warning goes to logback's status manager instead. Instances are built by the factory in
 * this package, one per pipeline logger.
 */
package com.dorsadex.connector.trigger.event;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.event.EventLog;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;

import jakarta.annotation.Nonnull;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.util.StringUtils;

public class TriggerEventAppender extends AppenderBase<ILoggingEvent> {
    @VisibleForTesting
    static final String TRIGGER_LOG_APPENDER_NAME = "TriggerEvent";
    private static final String TRIGGER_EVENT_NAME = "Trigger processing log message";
    private final RabbitTemplate rabbitTemplate;
    private final String ctEventQueueName;
    private final String bpDefinitionUuid;

    /**
     * Package-private, so only code in this package can build it; the fixed name is what the
     * appender is known by on its logger.
     */
    TriggerEventAppender(RabbitTemplate rabbitTemplate, String ctEventQueueName, String bpDefinitionUuid) {
        this.setName(TRIGGER_LOG_APPENDER_NAME);
        this.rabbitTemplate = rabbitTemplate;
        this.ctEventQueueName = ctEventQueueName;
        this.bpDefinitionUuid = bpDefinitionUuid;
    }


    @Override
    public void start() {
        super.start();
    }

    @Override
    protected void append(ILoggingEvent loggingEvent) {
        // hasLength is false for both null and an empty string, so either case takes the warning
        // branch.
        if (StringUtils.hasLength(bpDefinitionUuid)) {
            final WorkerEvent<EventLog> triggerEvent = convertToWorkerEvent(bpDefinitionUuid, loggingEvent);
            rabbitTemplate.send(ctEventQueueName, TaskMessageConverter.convertWorkerEventToMessage(triggerEvent));
        } else {
            String messagePattern = "Unable to send a trigger event for logging event [%s:%s]: BP definition uuid is not provided";
            String message = String.format(messagePattern, loggingEvent.getLevel(), loggingEvent.getFormattedMessage());
            // addWarn records a status message instead of logging through a logger, so this path
            // does not re-enter an appender.
            addWarn(message);
        }
    }

    private WorkerEvent<EventLog> convertToWorkerEvent(@Nonnull String bpDefinition, @Nonnull ILoggingEvent loggingEvent) {
        String description = null;
        // Only events carrying an exception get a full description, the rendered stack trace text;
        // otherwise it stays null. For example, error("x failed", ex) yields description "x
        // failed", level "ERROR" and the trace as full description.
        if (loggingEvent.getThrowableProxy() != null) {
            description = ThrowableProxyUtil.asString(loggingEvent.getThrowableProxy());
        }
        // The one event timestamp serves as both the log's creation time and the WorkerEvent time.
        long time = loggingEvent.getTimeStamp();

        EventLog eventLog = new EventLog.EventLogBuilder()
                .withName(TRIGGER_EVENT_NAME)
                .withBpDefinitionUuid(bpDefinition)
                .withDescription(loggingEvent.getFormattedMessage())
                .withFullDescription(description)
                .withLevelType(loggingEvent.getLevel().toString())
                .withCreationTime(time)
                .build();

        return new WorkerEvent<>(eventLog, time);
    }
}
