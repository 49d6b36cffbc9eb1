/*
 * Checks that the compression rate is the share of the original size saved, as a percentage, and
 * that an empty original gives zero.
 */
package cn.obdevik.compression.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * CompressionResult 压缩率计算测试
 */
class CompressionResultTest {

    @Test
    void compressionRateIsShareSavedAndZeroForEmptyOriginal() {
        CompressionResult result = CompressionResult.builder().originalSize(300).compressedSize(200).build();
        // (300 - 200) / 300 × 100 = 33.333…, which the formatted rate rounds to two decimals with
        // a percent sign.
        assertEquals(100.0 / 3, result.calculateCompressionRate(), 1e-9);
        assertEquals("33.33%", result.getFormattedCompressionRate());

        // An original size of zero must give 0.0 instead of dividing by zero.
        CompressionResult empty = CompressionResult.builder().originalSize(0).compressedSize(0).build();
        assertEquals(0.0, empty.calculateCompressionRate());
        assertEquals("0.00%", empty.getFormattedCompressionRate());
    }
}
