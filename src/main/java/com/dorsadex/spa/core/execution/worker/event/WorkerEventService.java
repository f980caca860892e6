package com.dorsadex.spa.core.execution.worker.event;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.event.EventLog;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sends worker events to an event queue through the default exchange, the queue name being the
 * routing key.
 */
@Service
public class WorkerEventService {
    private final RabbitTemplate rabbitTemplate;

    /**
     * The qualifier must match the bean method name in WorkerEventQueueConfiguration.
     */
    public WorkerEventService(@Qualifier("rabbitTemplateWorkerEventQueue") RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * A null queue name leaves the routing key to the template. When ignoreFailure is true a send
     * failure is dropped, so that logging never fails; otherwise it is thrown.
     */
    public void sendEvent(String queueName, WorkerEvent<EventLog> workerEvent, boolean ignoreFailure) {
        // Conversion runs inside the try, so a JSON failure, also an AmqpException, is dropped
        // like a send failure when ignoreFailure is true.
        try {
            rabbitTemplate.send(queueName, TaskMessageConverter.convertWorkerEventToMessage(workerEvent));
        } catch (AmqpException e) {
            // Only AmqpException is handled; any other runtime exception always propagates.
            if (!ignoreFailure) {
                throw e;
            }
        }
    }
}
