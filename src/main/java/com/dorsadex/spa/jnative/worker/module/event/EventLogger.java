/*
 * Exposes the slf4j logger whose messages are forwarded as events.
 */
package com.dorsadex.spa.jnative.worker.module.event;

import org.slf4j.Logger;

public interface EventLogger {
    Logger getEventLogger();
}
