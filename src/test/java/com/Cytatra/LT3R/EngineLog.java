package com.Cytatra.LT3R;

/**
 * The calls that reached the engine stand-in (stubs/jniproxy.c) since the last take, one per line.
 */
final class EngineLog {
    private EngineLog() {}

    static native String take();
}
