/*
 * Builds trigger event loggers for pipelines when the trigger profile is active. Each uses the
 * worker-event RabbitTemplate and a queue name read from configuration.
 */
package com.dorsadex.connector.trigger.event;

import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.spa.jnative.worker.module.event.EventLogger;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Profile("trigger")
public class TriggerEventLoggerFactory {

    /**
     * Defaults to null when the property is missing, which makes every buildEventLogger call throw
     * IllegalStateException.
     */
    @Value("${execution.ct.event.queue.name:#{null}}")
    private String ctEventQueueName;
    @Autowired
    @Qualifier("rabbitTemplateWorkerEventQueue")
    private RabbitTemplate rabbitTemplate;

    public EventLogger buildEventLogger(PipelineContext pipelineContext) {
        if (StringUtils.hasLength(ctEventQueueName)) {
            // The pipeline's BP uuid is stamped on every event, while the pipeline uuid becomes
            // the logger name postfix; for example, uuid abc gives a logger ending in
            // TriggerEventLogger-abc.
            TriggerEventAppender triggerEventAppender = new TriggerEventAppender(rabbitTemplate, ctEventQueueName, pipelineContext.getPipeline().getBpUuid());
            EventLogger eventLogger = new TriggerEventLogger(pipelineContext.getPipeline().getPipelineUuid(), triggerEventAppender);
            // Started only after the logger constructor has set its context and attached it;
            // logback appenders ignore events until started.
            triggerEventAppender.start();

            return eventLogger;
        } else {
            throw new IllegalStateException("Unable to build event logger for trigger - CT event queue name is absent");
        }
    }
}
