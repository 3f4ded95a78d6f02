/*
 * One worker tick's source updates with a System.nanoTime stamp; null updates become an empty
 * list.
 */
package com.talnolor.async;

import java.util.List;

public record AudioState(
        List<SourceUpdate> updates,
        long timestampNanos
) {
    public AudioState {
        if (updates == null) {
            updates = List.of();
        }
    }
}
