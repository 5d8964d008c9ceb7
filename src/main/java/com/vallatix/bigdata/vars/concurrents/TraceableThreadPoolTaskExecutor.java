/*
 * Builds a Spring thread pool whose tasks run with the MDC map and HyperAttributes map of the
 * thread that submitted them. The private constructor sets sizing, naming, rejection handling and
 * a task decorator, then calls initialize, so the pool the static factory returns can take tasks
 * at once. The decorator copies both maps at submission, installs them on the worker, and clears
 * both after the task ends.
 */
package com.vallatix.bigdata.vars.concurrents;

import com.vallatix.bigdata.vars.util.HyperAttributes;

import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;

import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 线程池，可以保持主线程MDC到子线程
 */

@SuppressWarnings("ALL")
public final class TraceableThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {

    private TraceableThreadPoolTaskExecutor(int corePoolSize, int maxPoolSize, int keepAliveSeconds, int queueSize, String threadPrefix, RejectedExecutionHandler rejectedExecutionHandler) {
        // Zero or a negative size becomes -1; ThreadPoolTaskExecutor uses a hand-off queue for any
        // non-positive capacity.
        if (0 < queueSize) {
            setQueueCapacity(queueSize);
        } else {
            setQueueCapacity(-1);
        }
        setThreadNamePrefix(threadPrefix);
        setThreadGroupName(threadPrefix);
        setCorePoolSize(corePoolSize);
        setMaxPoolSize(maxPoolSize);
        setKeepAliveSeconds(keepAliveSeconds);
        setTaskDecorator(r -> {
            // Both copies are taken on the submitting thread when the task is decorated, not when
            // the worker runs it.
            Map<String, String> contextMap = MDC.getCopyOfContextMap();
            Map<String, Object> attributesMap = HyperAttributes.getCopyOfContextMap();
            return () -> {
                try {
                    if (null != contextMap) {
                        MDC.setContextMap(contextMap);
                    }
                    if (null != attributesMap) {
                        HyperAttributes.setAttributesMap(attributesMap);
                    }
                    r.run();
                } finally {
                    // Runs even if the task throws, so a reused worker carries no context into its
                    // next task.
                    MDC.clear();
                    HyperAttributes.clear();
                }
            };
        });
        setRejectedExecutionHandler(rejectedExecutionHandler);
        // Core threads also end after keepAliveSeconds idle.
        setAllowCoreThreadTimeOut(true);
        initialize();
    }

    public static ThreadPoolTaskExecutor buildThreadPoolTaskExecutor(int corePoolSize, int maxPoolSize, int keepAliveSeconds, int queueSize, String threadPrefix, RejectedExecutionHandler rejectedExecutionHandler) {
        return new TraceableThreadPoolTaskExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, queueSize, threadPrefix, rejectedExecutionHandler);
    }

}
