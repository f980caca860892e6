package com.dorsadex.spa.jnative.worker.core.processor;

import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;

import java.util.Map;

/**
 * Gives the input context and metadata of the task currently being processed, null when none is.
 */
public interface ITaskContextHolder {
    TaskInputContext getContext();

    /**
     * Null, not an empty map, when no task is held.
     */
    Map<String, Object> getMetadata();
}
