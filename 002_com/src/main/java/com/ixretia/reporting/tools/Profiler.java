package com.ixretia.reporting.tools;

import com.ixretia.reporting.localization.L10nRendering;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times named sections of work and logs how long each took. Sections are kept per thread, so one
 * profiler can serve concurrent callers.
 */
public class Profiler {
    private static final Log logger = LogFactory.getLog(Profiler.class);

    /**
     * "name/section" => start time in milliseconds, for the current thread.
     */
    private final ThreadLocal starts = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    /**
     * Starts timing the section; a null profiler does nothing.
     */
    public static void enter(Profiler profiler, String name, String section) {
        if (profiler != null) {
            profiler.enter(name, section);
        }
    }

    /**
     * Stops timing the section and logs its time; a null profiler does nothing.
     */
    public static void leave(Profiler profiler, String name, String section) {
        if (profiler != null) {
            profiler.leave(name, section);
        }
    }

    private void enter(String name, String section) {
        ((Map) starts.get()).put(name + '/' + section, Long.valueOf(System.currentTimeMillis()));
    }

    private void leave(String name, String section) {
        // A leave without its enter logs nothing.
        Long start = (Long) ((Map) starts.get()).remove(name + '/' + section);
        if (start != null) {
            logger.info(new L10nRendering("Profiler.section-time").arg(section).arg(name)
                    .arg(Long.valueOf(System.currentTimeMillis() - start.longValue())));
        }
    }
}
