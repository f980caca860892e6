/*
 * Wraps a per-pipeline slf4j logger and attaches the trigger appender to it. The logger is named
 * after this class, a hyphen and the given postfix. Every message logged through getEventLogger
 * therefore also becomes a trigger event.
 */
package com.dorsadex.connector.trigger.event;

import com.dorsadex.spa.jnative.worker.module.event.EventLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerEventLogger implements EventLogger {

    private final Logger triggerLogger;

    TriggerEventLogger(String loggerPostfix, TriggerEventAppender triggerEventAppender) {
        triggerLogger = LoggerFactory.getLogger(TriggerEventLogger.class.getName() + "-" + loggerPostfix);
        // the slf4j logger is backed by logback, which allows attaching the appender directly
        ch.qos.logback.classic.Logger executionLogger = (ch.qos.logback.classic.Logger) triggerLogger;
        // The appender takes the logger's context before it is attached; the factory starts it
        // afterwards.
        triggerEventAppender.setContext(executionLogger.getLoggerContext());
        executionLogger.addAppender(triggerEventAppender);
    }

    @Override
    public Logger getEventLogger() {
        return triggerLogger;
    }
}
