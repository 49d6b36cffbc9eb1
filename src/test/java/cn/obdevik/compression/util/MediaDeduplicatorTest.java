/*
 * Checks that media parts are deduplicated by content: the first file with given bytes becomes
 * canonical, and later equal ones map to it. The checks cover counts, lookups and the replacement
 * map, and confirm that reset clears all state.
 */
package cn.obdevik.compression.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * MediaDeduplicator 去重测试
 */
class MediaDeduplicatorTest {

    @Test
    void keepsFirstOfIdenticalFilesAndMapsLaterOnesToIt() {
        byte[] picture = "picture".getBytes(StandardCharsets.UTF_8);
        MediaDeduplicator deduplicator = new MediaDeduplicator();

        assertTrue(deduplicator.addMediaFile("ppt/media/image1.png", picture));
        assertTrue(deduplicator.addMediaFile("ppt/media/image2.png", "other".getBytes(StandardCharsets.UTF_8)));
        // A cloned array is a different object with equal bytes, so matching must compare
        // contents, not references.
        assertFalse(deduplicator.addMediaFile("ppt/media/image3.png", picture.clone()));
        // A match counts across folders, from embeddings to media.
        assertFalse(deduplicator.addMediaFile("ppt/embeddings/picture.bin", picture));

        assertEquals(2, deduplicator.getUniqueFileCount());
        assertEquals(2, deduplicator.getDuplicateCount());
        assertEquals("ppt/media/image1.png", deduplicator.getCanonicalName("ppt/media/image3.png"));
        // A unique file is its own canonical name.
        assertEquals("ppt/media/image2.png", deduplicator.getCanonicalName("ppt/media/image2.png"));
        assertTrue(deduplicator.needsReplacement("ppt/embeddings/picture.bin"));
        assertFalse(deduplicator.needsReplacement("ppt/media/image1.png"));
        // The map holds only duplicates, each pointing at the first file with the same bytes.
        assertEquals(Map.of("ppt/media/image3.png", "ppt/media/image1.png",
                "ppt/embeddings/picture.bin", "ppt/media/image1.png"), deduplicator.getReplacementMap());

        // After reset the earlier picture is forgotten, so image3 is accepted as new.
        deduplicator.reset();
        assertEquals(0, deduplicator.getUniqueFileCount());
        assertEquals(0, deduplicator.getDuplicateCount());
        assertTrue(deduplicator.addMediaFile("ppt/media/image3.png", picture));
    }
}
