/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General helpers.
 */
public class Util {

    private static final Logger _log = LoggerFactory.getLogger(Util.class);

    /**
     * Passed to getExceptionMessage when the message is shown to a user rather than logged.
     */
    public static final boolean FOR_USER = true;

    /**
     * The prefix of logged impossible states, which BaseUtils.filterLogReport drops.
     */
    private static final String IMPOSSIBLE_PREFIX = "[IMP] ";

    private static final String[] SOURCE_CONTROL_DIRS = { "CVS", ".svn", ".git", ".hg", ".bzr" };

    public static void impossible() {
        impossible("Impossible state", null);
    }

    public static void impossible(String message) {
        impossible(message, null);
    }

    public static void impossible(Throwable cause) {
        impossible(cause.toString(), cause);
    }

    /**
     * Logs the message and throws it as an ImpossibleException with the given cause.
     */
    public static void impossible(String message, Throwable cause) {
        _log.error(IMPOSSIBLE_PREFIX + message, cause);
        ImpossibleException ex = new ImpossibleException(message);
        if (cause != null) {
            ex.initCause(cause);
        }
        throw ex;
    }

    public static void implementmeDie() {
        impossible("Not implemented");
    }

    /**
     * Converts a string to a value of the given type: String, the primitive types and their
     * wrappers, or any class with a static valueOf(String).
     */
    public static Object valueFromString(Class type, String value) {
        if (value == null || type == String.class || type == Object.class) {
            return value;
        }
        if (type == Integer.TYPE || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == Long.TYPE || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == Boolean.TYPE || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        if (type == Short.TYPE || type == Short.class) {
            return Short.valueOf(value.trim());
        }
        if (type == Byte.TYPE || type == Byte.class) {
            return Byte.valueOf(value.trim());
        }
        if (type == Double.TYPE || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        if (type == Float.TYPE || type == Float.class) {
            return Float.valueOf(value.trim());
        }
        if (type == Character.TYPE || type == Character.class) {
            return value.length() == 0 ? null : Character.valueOf(value.charAt(0));
        }
        try {
            Method valueOf = type.getMethod("valueOf", String.class);
            return valueOf.invoke(null, value);
        } catch (Exception e) {
            impossible("No conversion from a string to " + type.getName(), e);
            return null;
        }
    }

    public static String indent(int spaces) {
        return " ".repeat(Math.max(0, spaces));
    }

    public static int id(Object o) {
        return System.identityHashCode(o);
    }

    /**
     * The message of an exception and of its causes. For a user, only the messages; otherwise each
     * with its class name.
     */
    public static String getExceptionMessage(Throwable ex, boolean forUser) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String msg = forUser ? t.getMessage() : t.toString();
            if (msg == null) {
                msg = t.getClass().getName();
            }
            if (sb.indexOf(msg) >= 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(forUser ? "\n" : "\nCaused by: ");
            }
            sb.append(msg);
        }
        return sb.toString();
    }

    /**
     * The exception with its stack trace.
     */
    public static String getExceptionString(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String arrayToString(Object[] array) {
        return Arrays.toString(array);
    }

    /**
     * One element a line.
     */
    public static String arrayToStringLine(Object[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : array) {
            sb.append('\n').append(o);
        }
        return sb.toString();
    }

    /**
     * One entry a line, as key=value.
     */
    public static String mapToStringLine(Map map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append('\n').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static String collectionToString(Collection c) {
        return c == null ? "null" : c.toString();
    }

    /**
     * Shows control characters as escapes, so the string prints on one line.
     */
    public static String escapeForPrint(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\\': sb.append("\\\\"); break;
            default:
                if (c < ' ' || c > '~') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The stacks of all live threads.
     */
    public static String getThreadDumpString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append('"').append(e.getKey().getName()).append("\"\n");
            for (StackTraceElement el : e.getValue()) {
                sb.append("\tat ").append(el).append('\n');
            }
        }
        return sb.toString();
    }

    public static boolean equalsWithNull(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The lines of the string in sorted order, each ended by a newline.
     */
    public static String sortStringLines(String s) {
        List<String> lines = new ArrayList<String>(Arrays.asList(s.split("\\r?\\n")));
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The name of the class whose method called the method that calls this one, depth frames up.
     */
    public static String getCallingMethodClassName(int depth) {
        return StackWalker.getInstance().walk(frames -> frames.skip(depth + 1).findFirst())
                .map(StackWalker.StackFrame::getClassName).orElse(null);
    }

    public static boolean isSourceControlDir(String name) {
        return Arrays.asList(SOURCE_CONTROL_DIRS).contains(name);
    }

    public static String[] listToStringArray(List list) {
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Opens a resource by its path on the class path of the given class.
     */
    public static InputStream getInputStreamFromClassPath(Class cls, String path) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        InputStream is = cls.getClassLoader().getResourceAsStream(name);
        if (is == null) {
            throw new IOException("Not found on the class path: " + path);
        }
        return is;
    }
}
