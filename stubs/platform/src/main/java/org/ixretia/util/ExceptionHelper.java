package org.ixretia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform library's exception helper: rebuilds a Throwable from the text of a
 * Java stack trace.
 */
public final class ExceptionHelper {

    private static final Pattern FRAME = Pattern.compile("at\\s+(.+)\\.([^.(]+)\\(([^:)]*)(?::(\\d+))?\\)");

    private ExceptionHelper() {
    }

    /**
     * @param stackTrace text as printed by {@link Throwable#printStackTrace()}
     * @return the rebuilt throwable with its causes, or null for null or empty text
     */
    public static Throwable parseException(String stackTrace) {
        if (stackTrace == null || stackTrace.trim().length() == 0) {
            return null;
        }
        List<String> headers = new ArrayList<String>();
        List<List<StackTraceElement>> frames = new ArrayList<List<StackTraceElement>>();
        for (String rawLine : stackTrace.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.length() == 0 || line.startsWith("...")) {
                continue;
            }
            Matcher frame = FRAME.matcher(line);
            if (frame.matches() && !headers.isEmpty()) {
                String file = frame.group(3);
                int number = frame.group(4) == null ? -1 : Integer.parseInt(frame.group(4));
                frames.get(frames.size() - 1).add(new StackTraceElement(frame.group(1), frame.group(2),
                        file.length() == 0 || file.equals("Unknown Source") ? null : file, number));
            } else if (headers.isEmpty() || line.startsWith("Caused by:")) {
                headers.add(line.startsWith("Caused by:") ? line.substring("Caused by:".length()).trim() : line);
                frames.add(new ArrayList<StackTraceElement>());
            }
        }
        Throwable cause = null;
        for (int i = headers.size() - 1; i >= 0; i--) {
            Throwable throwable = build(headers.get(i), cause);
            throwable.setStackTrace(frames.get(i).toArray(new StackTraceElement[0]));
            cause = throwable;
        }
        return cause;
    }

    private static Throwable build(String header, Throwable cause) {
        int colon = header.indexOf(": ");
        String className = colon < 0 ? header : header.substring(0, colon);
        String message = colon < 0 ? null : header.substring(colon + 2);
        try {
            Class<?> type = Class.forName(className);
            if (Throwable.class.isAssignableFrom(type)) {
                Throwable throwable = (Throwable) type.getConstructor(String.class).newInstance(message);
                if (cause != null) {
                    throwable.initCause(cause);
                }
                return throwable;
            }
        } catch (Exception e) {
            // Unknown or unbuildable class: kept as text below.
        }
        return new Throwable(header.trim(), cause);
    }
}
