package ru.cynozo.mobile;

/** Resolves which widget content blocks can be shown from a configuration mode. */
final class WidgetContentPolicy {
    static final int NEXT = 1;
    static final int LAST = 1 << 1;

    /**
     * The result is a NEXT|LAST bitmask, for example 3 for full "both" with both blocks available.
     */
    static int visible(
        String mode, boolean compact, boolean hasNext, boolean hasLast
    ) {
        // Compact "both" shows a single block, with next before last. No next but a last gives
        // LAST (2).
        if (compact && "both".equals(mode)) {
            return hasNext ? NEXT : (hasLast ? LAST : 0);
        }
        int value = 0;
        if (!"last".equals(mode) && hasNext) value |= NEXT;
        if (!"upcoming".equals(mode) && hasLast) value |= LAST;
        return value;
    }
}
