/*
 * Interface for an engine that the caller drives with start, received byte chunks and ticks, each
 * given a time, and that reports completion and two counters.
 */
package hu.dorlalix.keziszerszam.proba;

interface ProbeEngine {
    void start(long now);

    void feed(byte[] bytes, int length, long now);

    void tick(long now);

    boolean finished();

    void disconnected();

    int sentCount();

    int crcCount();
}
