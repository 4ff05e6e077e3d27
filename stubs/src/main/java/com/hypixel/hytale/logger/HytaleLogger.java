/*
 * Stand-in for the Hytale server API (not the real server): a named logger that prints each entry
 * on standard output as "[LEVEL] [name] message", with the cause's stack trace when there is one.
 * FINE and FINER are printed only when the system property hytale.debug is true.
 */
package com.hypixel.hytale.logger;

public final class HytaleLogger {
    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Api atSevere() {
        return new Api("SEVERE", true);
    }

    public Api atWarning() {
        return new Api("WARN", true);
    }

    public Api atInfo() {
        return new Api("INFO", true);
    }

    public Api atFine() {
        return new Api("FINE", Boolean.getBoolean("hytale.debug"));
    }

    public Api atFiner() {
        return new Api("FINER", Boolean.getBoolean("hytale.debug"));
    }

    public final class Api {
        private final String level;
        private final boolean enabled;
        private Throwable cause;

        private Api(String level, boolean enabled) {
            this.level = level;
            this.enabled = enabled;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            if (!enabled) {
                return;
            }
            synchronized (System.out) {
                System.out.println("[" + level + "] [" + name + "] " + message);
                if (cause != null) {
                    cause.printStackTrace(System.out);
                }
            }
        }

        public void log(String format, Object argument) {
            log(String.format(format, argument));
        }
    }
}
