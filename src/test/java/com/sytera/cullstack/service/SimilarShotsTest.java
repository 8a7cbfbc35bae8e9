/*
 * Checks how SimilarShots.groups clusters frames. Each test passes per-frame hashes and capture
 * times, a distance limit of 12 and a one-minute window, and expects lists of frame indexes back.
 * Frames join when their hashes are close and, where times are known, close in time; frames left
 * alone are not returned.
 */
package com.sytera.cullstack.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimilarShotsTest {

    private static final long MIN = 60_000L;

    @Test
    void framesThatLookAlikeAndWereTakenTogetherAreOneShot() {
        var hashes = List.of(0L, 1L, -1L, 3L);
        var times = Arrays.<Long>asList(0L, 2_000L, 3_000L, 4_000L);
        // -1L has all 64 bits set, so it differs from 0 in 64 bits, while 0, 1 and 3 differ from
        // each other in at most 2 bits.
        assertEquals(List.of(List.of(0, 1, 3)),
                SimilarShots.groups(hashes, times, 12, MIN),
                "the frame that looks nothing like them stays out");
    }

    @Test
    void theSameSceneAnHourLaterIsADifferentShot() {
        var hashes = List.of(0L, 0L, 0L);   // identical looks
        var times = Arrays.<Long>asList(0L, 5_000L, 60L * MIN);
        // Frame 2 matches in look but is an hour past the others, so it falls outside the window
        // and, being alone, is dropped.
        assertEquals(List.of(List.of(0, 1)),
                SimilarShots.groups(hashes, times, 12, MIN));
    }

    @Test
    void withoutCaptureTimesLookAloneDecides() {
        var hashes = List.of(0L, 1L, 3L);
        var times = Arrays.<Long>asList(null, 3_600_000L, null);
        // Frame 1 has a time and its neighbours have none, yet all three still group on look.
        assertEquals(List.of(List.of(0, 1, 2)),
                SimilarShots.groups(hashes, times, 12, MIN));
    }

    @Test
    void chainsJoinAndSinglesAreDropped() {
        // A~B near, B~C near, A not~C — still one chain A,B,C
        var hashes = List.of(0L, 4095L, 16777215L, -4294967296L);
        var times = Arrays.<Long>asList(null, null, null, null);
        // 0 to 4095 and 4095 to 16777215 each differ in 12 bits, so a distance of exactly 12
        // counts as near. 0 to 16777215 differs in 24 bits, and frame 3 differs from every other
        // frame in 32 bits or more.
        assertEquals(List.of(List.of(0, 1, 2)),
                SimilarShots.groups(hashes, times, 12, MIN));
    }

    @Test
    void stoppingReturnsWithoutGrouping() {
        var hashes = List.of(0L, 0L, 0L);
        var times = Arrays.<Long>asList(null, null, null);
        // A stop check that answers true at once yields no groups, even for identical frames.
        assertEquals(List.of(), SimilarShots.groups(hashes, times, 12, MIN, () -> true));
    }
}
