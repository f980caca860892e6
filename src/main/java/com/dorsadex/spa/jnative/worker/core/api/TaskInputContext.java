package com.dorsadex.spa.jnative.worker.core.api;

/**
 * Input of the task a worker is processing: the step execution it runs in and its input task.
 */
public class TaskInputContext {
    /**
     * Boxed, so either id may be null; nothing here checks them.
     */
    private final Long stepExecutionId;
    private final Long inputTaskId;

    public TaskInputContext(Long stepExecutionId, Long inputTaskId) {
        this.stepExecutionId = stepExecutionId;
        this.inputTaskId = inputTaskId;
    }

    public Long getStepExecutionId() {
        return stepExecutionId;
    }

    public Long getInputTaskId() {
        return inputTaskId;
    }
}
