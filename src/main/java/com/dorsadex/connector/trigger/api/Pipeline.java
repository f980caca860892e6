package com.dorsadex.connector.trigger.api;

/**
 * A trigger pipeline: its own uuid and the uuid of the BP definition it starts.
 */
public class Pipeline {
    private final String pipelineUuid;
    private final String bpUuid;

    /**
     * Neither uuid is checked here, so null or empty values pass through as given.
     */
    public Pipeline(String pipelineUuid, String bpUuid) {
        this.pipelineUuid = pipelineUuid;
        this.bpUuid = bpUuid;
    }

    public String getPipelineUuid() {
        return pipelineUuid;
    }

    public String getBpUuid() {
        return bpUuid;
    }
}
