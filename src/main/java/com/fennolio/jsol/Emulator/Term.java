package com.fennolio.jsol.Emulator;

/**
 * A terminal that shows a {@link com.fennolio.jsol.communication.Connection}; the session tab's
 * view implements it.
 */
public interface Term {
}
