/*
 * Turns each log event into a worker event for the task currently held by the task context holder,
 * as a Spring singleton under the ct-worker profile. On each append it reads the task input
 * context and metadata from the holder. It then builds an EventLog with the step execution id and
 * input task id and hands it, with the metadata, to WorkerEventService using the queue name found
 * in the metadata. With no task context it only records a warning status. It is started at bean
 * initialization and attached to a logger by JavaWorkerEventLogger.
 */
package com.dorsadex.spa.jnative.worker.module.event.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.spa.core.execution.api.event.EventLog;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.worker.event.WorkerEventService;
import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;
import com.dorsadex.spa.jnative.worker.core.processor.ITaskContextHolder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("javaWorkerEventAppender")
@Profile("ct-worker")
class WorkerEventAppender extends AppenderBase<ILoggingEvent> {
    @VisibleForTesting
    static final String WORKER_LOG_APPENDER_NAME = "JavaNativeWorkerEvent";
    private static final String WORKER_EVENT_NAME = "Java worker processing log message";
    private final WorkerEventService workerEventService;
    private final ITaskContextHolder taskContextHolder;

    @Autowired
    public WorkerEventAppender(WorkerEventService workerEventService, ITaskContextHolder taskContextHolder) {
        setName(WORKER_LOG_APPENDER_NAME);
        this.workerEventService = workerEventService;
        this.taskContextHolder = taskContextHolder;
    }

    @Override
    @PostConstruct
    public void start() {
        super.start();
    }

    @Override
    protected void append(ILoggingEvent loggingEvent) {
        // Context and metadata are read on every call, so each event reflects whatever task the
        // holder reports at that moment.
        TaskInputContext taskInputContext = taskContextHolder.getContext();
        Map<String, Object> taskMetadata = taskContextHolder.getMetadata();
        if (taskInputContext != null) {
            // The target queue comes from the metadata entry under the key eventQueueName, not
            // from configuration.
            String eventQueueName = (String)taskContextHolder.getMetadata().get("eventQueueName");
            final WorkerEvent<EventLog> workerEvent = convertToWorkerEvent(taskInputContext, taskMetadata, loggingEvent);
            workerEventService.sendEvent(eventQueueName, workerEvent, true);
        } else {
            String messagePattern = "Unable to send a worker event for logging event [%s:%s]: no task input is available";
            String message = String.format(messagePattern, loggingEvent.getLevel(), loggingEvent.getFormattedMessage());
            // Status warning only, so logging outside a task never reaches the event service.
            addWarn(message);
        }
    }

    private WorkerEvent<EventLog> convertToWorkerEvent(@Nonnull TaskInputContext taskInputContext,
                                                       @Nonnull Map<String, Object> taskMetadata,
                                                       @Nonnull ILoggingEvent loggingEvent) {
        String description = null;
        // Stack trace text only when the event carries an exception; null otherwise.
        if (loggingEvent.getThrowableProxy() != null) {
            description = ThrowableProxyUtil.asString(loggingEvent.getThrowableProxy());
        }
        long time = loggingEvent.getTimeStamp();

        EventLog eventLog = new EventLog.EventLogBuilder()
                .withStepExecutionId(taskInputContext.getStepExecutionId())
                .withInputTaskId(taskInputContext.getInputTaskId())
                .withName(WORKER_EVENT_NAME)
                .withDescription(loggingEvent.getFormattedMessage())
                .withFullDescription(description)
                .withLevelType(loggingEvent.getLevel().toString())
                .withCreationTime(time)
                .build();

        // Unlike the trigger appender, the event also carries the task metadata. It names the task
        // by step execution and input task ids rather than a BP uuid.
        return new WorkerEvent<>(eventLog, time, taskMetadata);
    }
}
