package com.dorsadex.spa.jnative.worker.core.processor;

import com.dorsadex.spa.jnative.worker.core.api.TaskInputContext;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Holds the task each thread is processing; task processing sets it before the task and clears
 * it with nulls after.
 */
@Component
public class TaskContextHolder implements ITaskContextHolder {
    /**
     * Values are per thread: a task set on one thread is unseen on others and stays on that thread
     * until set again, hence the clearing with nulls.
     */
    private final ThreadLocal<TaskInputContext> context = new ThreadLocal<>();
    private final ThreadLocal<Map<String, Object>> metadata = new ThreadLocal<>();

    public void setTask(TaskInputContext taskInputContext, Map<String, Object> taskMetadata) {
        context.set(taskInputContext);
        metadata.set(taskMetadata);
    }

    @Override
    public TaskInputContext getContext() {
        return context.get();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata.get();
    }
}
