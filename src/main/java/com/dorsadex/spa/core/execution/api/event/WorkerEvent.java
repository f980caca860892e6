package com.dorsadex.spa.core.execution.api.event;

import java.util.Map;

/**
 * An event sent to an event queue: the event itself, its time and, for worker events, the
 * metadata of the task that produced it.
 */
public class WorkerEvent<T> {
    /**
     * These field names are the top-level JSON keys: event, time and metadata.
     */
    private final T event;
    private final long time;
    private final Map<String, Object> metadata;

    public WorkerEvent(T event, long time) {
        this(event, time, null);
    }

    public WorkerEvent(T event, long time, Map<String, Object> metadata) {
        this.event = event;
        this.time = time;
        this.metadata = metadata;
    }
}
