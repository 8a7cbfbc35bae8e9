package com.sytera.cullstack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

/**
 * {@link Messages#quoteApostrophes(String)} prepares a translation for
 * {@link java.text.MessageFormat}.
 *
 * <p>{@code MessageFormat} reads a bare apostrophe as the start of a quote, so a pattern
 * such as {@code Keep the phone's names ({0})} would lose its placeholder. Lone apostrophes
 * must come out as apostrophes with the placeholders filled, while apostrophes that are
 * already doubled must not be doubled again.
 */
class MessagesApostropheTest {

    /**
     * Quoting runs before formatting; a raw lone apostrophe would make MessageFormat treat the
     * rest of the pattern as literal text.
     */
    private static String fmt(String pattern, Object... args) {
        return MessageFormat.format(Messages.quoteApostrophes(pattern), args);
    }

    @Test
    void aLoneApostropheStaysAndThePlaceholderIsFilled() {
        // Without quoting, MessageFormat would drop the apostrophe and print "{0}" as is.
        assertEquals("Keep the phone's names (IMG_4821.HEIC)",
                fmt("Keep the phone's names ({0})", "IMG_4821.HEIC"));

        // French text.
        assertEquals("Nommer d'après la date de prise de vue (x)",
                fmt("Nommer d'après la date de prise de vue ({0})", "x"));
    }

    @Test
    void anAlreadyEscapedApostropheIsNotDoubled() {
        // Doubling an escaped apostrophe again would print two apostrophes.
        assertEquals("You're inside the Pro trial (3 days remaining).",
                fmt("You''re inside the Pro trial ({0} days remaining).", 3));
    }

    @Test
    void stringsWithoutApostrophesAreUnchanged() {
        assertEquals("5 new photos", fmt("{0} new photos", 5));
    }
}
