/*
 * Under the ct-worker profile, provides this class's single static slf4j logger as the event
 * logger. The worker event appender is attached at construction, so messages logged through this
 * logger are sent as worker events.
 */
package com.dorsadex.spa.jnative.worker.module.event.logger;

import com.dorsadex.spa.jnative.worker.module.event.EventLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("ct-worker")
class JavaWorkerEventLogger implements EventLogger {

    private static Logger workerLogger = LoggerFactory.getLogger(JavaWorkerEventLogger.class);

    @Autowired
    public JavaWorkerEventLogger(WorkerEventAppender workerEventAppender) {
        // the slf4j logger is backed by logback, which allows attaching the appender directly
        ch.qos.logback.classic.Logger executionLogger = (ch.qos.logback.classic.Logger) workerLogger;
        // The appender bean was already started at its own initialization; here it only gains the
        // logger's context and is attached.
        workerEventAppender.setContext(executionLogger.getLoggerContext());
        executionLogger.addAppender(workerEventAppender);
    }

    @Override
    public Logger getEventLogger() {
        return workerLogger;
    }
}
