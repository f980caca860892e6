/*
 * Serializes a WorkerEvent to JSON bytes with one shared Jackson mapper and wraps them in an AMQP
 * message marked as JSON content. WorkerEventService calls it before each send, and a
 * serialization error surfaces as a MessageConversionException.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.MessageConversionException;

/**
 * Turns worker events into AMQP messages whose body is the event as JSON, written from the
 * event's fields.
 */
public final class TaskMessageConverter {
    /**
     * Field visibility ANY lets Jackson write the private fields of WorkerEvent and EventLog,
     * which have no getters; without it the mapper would find no properties to write for them.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private TaskMessageConverter() {
    }

    public static Message convertWorkerEventToMessage(WorkerEvent<?> workerEvent) {
        try {
            return MessageBuilder.withBody(OBJECT_MAPPER.writeValueAsBytes(workerEvent))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .build();
        } catch (JsonProcessingException e) {
            // Rethrows the checked Jackson exception as an unchecked one, so callers need no
            // throws clause.
            throw new MessageConversionException("Unable to convert a worker event to JSON", e);
        }
    }
}
