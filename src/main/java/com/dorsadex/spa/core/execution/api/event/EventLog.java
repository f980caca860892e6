/*
 * Immutable log record assembled through the nested builder. Each with-method sets one field and
 * returns the same builder, and build() hands the builder to the private constructor, which copies
 * every field. Jackson writes these fields directly as the event part of a WorkerEvent message,
 * where the tests read them under /event/.
 */
package com.dorsadex.spa.core.execution.api.event;

/**
 * One log message of a worker or a trigger, as carried inside a worker event; built with
 * {@link EventLogBuilder}.
 */
public class EventLog {
    private final String name;
    private final String bpDefinitionUuid;
    /**
     * Boxed, so an unset step execution id or input task id stays null and is written as JSON null
     * rather than 0.
     */
    private final Long stepExecutionId;
    private final Long inputTaskId;
    private final String description;
    private final String fullDescription;
    private final String levelType;
    /**
     * Primitive, so an unset creation time is 0, not null.
     */
    private final long creationTime;

    /**
     * The builder is the only way to create a log; because values are copied, later builder calls
     * do not change a log already built.
     */
    private EventLog(EventLogBuilder builder) {
        this.name = builder.name;
        this.bpDefinitionUuid = builder.bpDefinitionUuid;
        this.stepExecutionId = builder.stepExecutionId;
        this.inputTaskId = builder.inputTaskId;
        this.description = builder.description;
        this.fullDescription = builder.fullDescription;
        this.levelType = builder.levelType;
        this.creationTime = builder.creationTime;
    }

    /**
     * Collects the fields of an event log; fields left unset stay null.
     */
    public static class EventLogBuilder {
        private String name;
        private String bpDefinitionUuid;
        private Long stepExecutionId;
        private Long inputTaskId;
        private String description;
        private String fullDescription;
        private String levelType;
        private long creationTime;

        public EventLogBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public EventLogBuilder withBpDefinitionUuid(String bpDefinitionUuid) {
            this.bpDefinitionUuid = bpDefinitionUuid;
            return this;
        }

        public EventLogBuilder withStepExecutionId(Long stepExecutionId) {
            this.stepExecutionId = stepExecutionId;
            return this;
        }

        public EventLogBuilder withInputTaskId(Long inputTaskId) {
            this.inputTaskId = inputTaskId;
            return this;
        }

        public EventLogBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public EventLogBuilder withFullDescription(String fullDescription) {
            this.fullDescription = fullDescription;
            return this;
        }

        public EventLogBuilder withLevelType(String levelType) {
            this.levelType = levelType;
            return this;
        }

        public EventLogBuilder withCreationTime(long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        /**
         * Each call creates a new EventLog from the builder's current values, so one builder can
         * produce several logs.
         */
        public EventLog build() {
            return new EventLog(this);
        }
    }
}
