/*
 * Holds the outcome of one compression run: byte sizes before and after, a stored rate, the number
 * of dropped duplicate media, the output file, and a success flag with an error message. Lombok
 * generates the accessors, builder and both constructors, and calculateCompressionRate recomputes
 * the rate from the two sizes instead of reading the stored field.
 */
package cn.obdevik.compression.dto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 压缩结果 DTO
 * 包含压缩统计信息和处理后的文件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompressionResult {

    /**
     * 原始文件大小（字节）
     */
    private long originalSize;

    /**
     * 压缩后文件大小（字节）
     */
    private long compressedSize;

    /**
     * 压缩率（百分比），公式：(原始大小 - 压缩后大小) / 原始大小 * 100
     */
    private double compressionRate;

    /**
     * 去重的媒体文件数量
     */
    private int duplicateMediaCount;

    /**
     * 压缩后的文件
     */
    private File compressedFile;

    /**
     * 处理状态：true表示成功，false表示失败
     */
    private boolean success;

    /**
     * 错误信息（如果处理失败）
     */
    private String errorMessage;

    /**
     * 计算压缩率
     * 压缩率 = (原始大小 - 压缩后大小) / 原始大小 * 100
     *
     * @return 压缩率（百分比）
     */
    public double calculateCompressionRate() {
        // An empty original would divide by zero, so the rate is reported as 0 instead.
        if (originalSize == 0) {
            return 0;
        }
        // Example: 1000 bytes shrunk to 250 gives (750 / 1000) * 100 = 75.0; an output larger than
        // the input gives a negative rate.
        return ((double) (originalSize - compressedSize) / originalSize) * 100;
    }

    /**
     * 格式化压缩率，保留两位小数
     */
    public String getFormattedCompressionRate() {
        // 75.0 becomes "75.00%", and the doubled percent sign prints a literal percent.
        return String.format("%.2f%%", calculateCompressionRate());
    }
}
