package kd.bos.logging;

/**
 * Stand-in for the host platform: a log.
 */
public interface Log {

    void info(String message);
}
