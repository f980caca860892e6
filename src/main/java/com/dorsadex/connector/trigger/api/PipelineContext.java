package com.dorsadex.connector.trigger.api;

/**
 * What a trigger knows of the pipeline it runs for.
 */
public class PipelineContext {
    private final Pipeline pipeline;

    /**
     * The pipeline is kept as given; null is not rejected.
     */
    public PipelineContext(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }
}
