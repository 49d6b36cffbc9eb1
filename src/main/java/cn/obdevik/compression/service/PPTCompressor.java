/*
 * Shrinks a PPTX, which is a ZIP archive, by writing only the media and embedded entries the
 * MediaDeduplicator names as canonical and pointing relationship Target attributes at those names.
 * compress(File) writes into a temp file through processPPTCompression, which reads the archive
 * twice: the first pass registers every media entry's bytes, and the second copies entries, drops
 * non-canonical media and rewrites references in text entries. compress(MultipartFile) stages the
 * upload on disk, delegates and deletes the staged copy. Failures come back as a result with
 * success false rather than as exceptions.
 */
package cn.obdevik.compression.service;

import cn.obdevik.compression.dto.CompressionResult;
import cn.obdevik.compression.util.FileUtil;
import cn.obdevik.compression.util.MediaDeduplicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * PPT 压缩服务
 * 实现去重媒体文件达到压缩目的
 */
public class PPTCompressor {

    private static final Logger logger = LoggerFactory.getLogger(PPTCompressor.class);

    // PPTX文件结构中媒体文件的位置
    private static final String[] MEDIA_PATHS = {
            "ppt/media/",
            "ppt/embeddings/"
    };

    /**
     * 压缩PPT文件
     * 使用去重策略减小文件体积
     *
     * @param pptFile 原始PPT文件
     * @return 压缩结果
     */
    public CompressionResult compress(File pptFile) {
        // Read before any processing so the failure result can still report it.
        long originalSize = pptFile.length();

        logger.info("开始压缩PPT文件: {}, 大小: {}", pptFile.getName(), FileUtil.getFormattedFileSize(pptFile));

        // Declared outside the try so the catch can delete a partly written output.
        File outputFile = null;
        try {
            // 1. 创建临时输出文件
            outputFile = FileUtil.createTempFile("compressed_", ".pptx");

            // 2. 执行压缩
            int duplicateCount = processPPTCompression(pptFile, outputFile);

            // 3. 计算压缩率
            long compressedSize = outputFile.length();
            // Example: 2,000,000 bytes in and 1,500,000 out gives (500,000 / 2,000,000) * 100 =
            // 25.0.
            double compressionRate = ((double) (originalSize - compressedSize) / originalSize) * 100;

            logger.info("压缩完成: {} -> {}, 去重媒体数: {}, 压缩率: {}%",
                    FileUtil.getFormattedFileSize(pptFile),
                    FileUtil.getFormattedFileSize(outputFile),
                    duplicateCount,
                    String.format("%.2f", compressionRate));

            // The output temp file is not deleted here; it is handed to the caller through
            // compressedFile.
            return CompressionResult.builder()
                    .originalSize(originalSize)
                    .compressedSize(compressedSize)
                    .compressionRate(compressionRate)
                    .duplicateMediaCount(duplicateCount)
                    .compressedFile(outputFile)
                    .success(true)
                    .build();

        } catch (Exception e) {
            logger.error("压缩PPT文件失败", e);
            // 清理临时文件
            if (outputFile != null) {
                // Deletes the partial output so no temp file is left behind when compression
                // fails.
                FileUtil.deleteFile(outputFile);
            }

            return CompressionResult.builder()
                    .originalSize(originalSize)
                    .success(false)
                    .errorMessage(e.getMessage())
                    .build();
        }
    }

    /**
     * 从MultipartFile压缩PPT
     *
     * @param multipartFile 上传的PPT文件
     * @return 压缩结果
     */
    public CompressionResult compress(MultipartFile multipartFile) {
        // Declared outside the try so the finally block can delete the staged copy.
        File tempFile = null;
        try {
            // 将MultipartFile转换为File
            tempFile = FileUtil.convertToFile(multipartFile);
            // compress(File) catches its own exceptions, so the catch below only sees failures
            // from staging the upload; the compressed output is a separate file and survives the
            // finally block.
            return compress(tempFile);
        } catch (IOException e) {
            logger.error("处理MultipartFile失败", e);
            return CompressionResult.builder()
                    .success(false)
                    .errorMessage("文件转换失败: " + e.getMessage())
                    .build();
        } finally {
            // 清理临时文件
            if (tempFile != null) {
                FileUtil.deleteFile(tempFile);
            }
        }
    }

    /**
     * 处理PPT压缩
     * 使用去重策略压缩PPT
     *
     * @param inputFile  输入文件
     * @param outputFile 输出文件
     * @return 去重的文件数量
     * @throws Exception 处理异常
     */
    private int processPPTCompression(File inputFile, File outputFile) throws Exception {
        // A fresh deduplicator per call, so no state carries over between compressions.
        MediaDeduplicator deduplicator = new MediaDeduplicator();

        // 使用Apache Commons Compress；两者总会关闭，关闭时的异常附在原异常上，不掩盖原异常
        try (ZipFile zipFile =
                     new ZipFile(inputFile, StandardCharsets.UTF_8.name());
             ZipArchiveOutputStream zipOut =
                     new ZipArchiveOutputStream(outputFile)) {
            // UTF-8 entry names keep non-ASCII file names intact in the output.
            zipOut.setEncoding(StandardCharsets.UTF_8.name());

            // 第一遍：收集媒体文件
            Enumeration<ZipArchiveEntry> entries =
                    zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Every media entry is read fully into memory and registered before anything is
                // written, so second-pass lookups see all media.
                if (isMediaFile(entryName)) {
                    byte[] content = readEntryContent(zipFile, entry);
                    deduplicator.addMediaFile(entryName, content);
                }
            }

            logger.info("识别到 {} 个唯一媒体文件，发现 {} 个重复文件",
                    deduplicator.getUniqueFileCount(),
                    deduplicator.getDuplicateCount());

            // 第二遍：复制文件并处理媒体引用
            entries = zipFile.getEntries();
            // Second pass over the same entries, now writing the output archive.
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // 目录条目直接写入
                if (entry.isDirectory()) {
                    // Directories are recreated as empty entries.
                    addDirectory(zipOut, entryName);
                    continue;
                }

                // 处理媒体文件：只保留规范文件，重复文件丢弃
                if (isMediaFile(entryName)) {
                    String canonicalName = deduplicator.getCanonicalName(entryName);
                    // Only the entry whose canonical name is itself is kept. Example: if
                    // ppt/media/image3.png maps to ppt/media/image1.png, image3 is skipped and
                    // image1 is written; a null name drops the entry too.
                    if (canonicalName != null && canonicalName.equals(entryName)) {
                        byte[] content = readEntryContent(zipFile, entry);
                        addEntry(zipOut, entryName, content);
                    }
                    continue;
                }

                // 处理其他文件
                byte[] content = readEntryContent(zipFile, entry);

                // 检查文本文件是否包含媒体路径引用
                String fileContent = new String(content, StandardCharsets.UTF_8);
                // Every non-media entry is decoded as UTF-8 just for this substring test; only
                // matching entries go through a String, and the rest are copied byte for byte by
                // copyEntry.
                if (fileContent.contains("../media/") || fileContent.contains("ppt/media/") ||
                        fileContent.contains("../embeddings/") || fileContent.contains("ppt/embeddings/")) {

                    // The test above also accepts ppt/ paths, but the rewrite only touches
                    // relative Target="../media/..." and Target="../embeddings/..." attributes.
                    String processedContent = replaceMediaReferences(fileContent, deduplicator, entryName);

                    if (!processedContent.equals(fileContent)) {
                        logger.info("在 {} 中替换了媒体引用", entryName);
                    }

                    // Matching entries are re-encoded as UTF-8 even when no reference changed.
                    addEntry(zipOut, entryName, processedContent.getBytes(StandardCharsets.UTF_8));
                } else {
                    // 不包含媒体引用，直接复制
                    copyEntry(zipFile, zipOut, entry);
                }
            }

            // Writes the central directory before returning; the try-with-resources then closes
            // both archives.
            zipOut.finish();
            return deduplicator.getDuplicateCount();
        }
    }

    /**
     * 替换文件内容中的媒体引用路径
     *
     * @param content      原始内容
     * @param deduplicator 去重器
     * @param fileName     文件名
     * @return 替换后的内容
     */
    private String replaceMediaReferences(String content, MediaDeduplicator deduplicator, String fileName) {
        // Null or empty content is returned unchanged.
        if (StringUtils.isEmpty(content)) {
            return content;
        }

        // 替换类似 ../media/xxx.png 的引用
        Pattern pattern = Pattern.compile(
                "Target=\"(\\.\\./media/[^/\"]+|\\.\\./embeddings/[^/\"]+)\""
        );
        Matcher matcher = pattern.matcher(content);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            // Example: Target="../media/image3.png" yields "../media/image3.png"; the pattern
            // forbids further slashes, so only the leading "../" exists to replace.
            String originalRef = matcher.group(1);
            // 将 ../media/ 转换为 ppt/media/
            String fullPath = originalRef.replace("../", "ppt/");
            String canonicalName = deduplicator.getCanonicalName(fullPath);

            // Unknown or already canonical references get no appendReplacement, so their text is
            // carried over verbatim by the next append call.
            if (canonicalName != null && !canonicalName.equals(fullPath)) {
                // 转换回相对路径
                String relativePath = canonicalName.replace("ppt/", "../");
                // quoteReplacement stops "$" or "\" in a file name from being read as group
                // references.
                matcher.appendReplacement(sb, "Target=\"" +
                        Matcher.quoteReplacement(relativePath) + "\"");
            }
        }
        // Copies everything after the last match, including unchanged references.
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * 读取ZIP条目内容
     *
     * @param zipFile 源ZIP文件
     * @param entry   ZIP条目
     * @return 条目内容
     * @throws IOException IO异常
     */
    private byte[] readEntryContent(ZipFile zipFile,
                                    ZipArchiveEntry entry) throws IOException {
        // Buffers the whole decompressed entry in memory, reading 8192 bytes at a time.
        try (InputStream inputStream = zipFile.getInputStream(entry);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * 添加目录条目到ZIP
     *
     * @param zipOut    输出流
     * @param dirName   目录名
     * @throws IOException IO异常
     */
    private void addDirectory(ZipArchiveOutputStream zipOut,
                              String dirName) throws IOException {
        // ZIP marks directories by a trailing slash, so one is added when missing.
        ZipArchiveEntry entry =
                new ZipArchiveEntry(
                        dirName.endsWith("/") ? dirName : dirName + "/");
        zipOut.putArchiveEntry(entry);
        zipOut.closeArchiveEntry();
    }

    /**
     * 添加条目到ZIP输出流
     *
     * @param zipOut     输出流
     * @param entryName  条目名称
     * @param content    条目内容
     * @throws IOException IO异常
     */
    private void addEntry(ZipArchiveOutputStream zipOut,
                          String entryName, byte[] content) throws IOException {
        ZipArchiveEntry entry =
                new ZipArchiveEntry(entryName);
        // The size is set before putArchiveEntry so the entry header can carry it.
        entry.setSize(content.length);
        zipOut.putArchiveEntry(entry);
        zipOut.write(content);
        zipOut.closeArchiveEntry();
    }

    /**
     * 直接复制条目
     *
     * @param zipFile 源ZIP文件
     * @param zipOut  输出流
     * @param entry   要复制的条目
     * @throws IOException IO异常
     */
    private void copyEntry(ZipFile zipFile,
                           ZipArchiveOutputStream zipOut,
                           ZipArchiveEntry entry) throws IOException {
        try (InputStream inputStream = zipFile.getInputStream(entry)) {
            // Only the name, size and compression method are copied; the source entry's other
            // metadata is not carried over.
            ZipArchiveEntry newEntry =
                    new ZipArchiveEntry(entry.getName());
            newEntry.setSize(entry.getSize());
            // Keeps the source entry's compression method in the output.
            newEntry.setMethod(entry.getMethod());
            zipOut.putArchiveEntry(newEntry);

            // 复制内容
            byte[] buffer = new byte[8192];
            int bytesRead;
            // getInputStream yields decompressed bytes, which zipOut compresses again using the
            // entry's method.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                zipOut.write(buffer, 0, bytesRead);
            }
            zipOut.closeArchiveEntry();
        }
    }

    /**
     * 判断文件是否为媒体文件
     *
     * @param entryName ZIP条目名称
     * @return 是否为媒体文件
     */
    private boolean isMediaFile(String entryName) {
        // Null or empty names are never media.
        if (StringUtils.isEmpty(entryName)) {
            return false;
        }

        // 检查是否在媒体目录中
        for (String mediaPath : MEDIA_PATHS) {
            // Uses contains, not startsWith, so a nested path such as "x/ppt/media/a.png" also
            // counts.
            if (entryName.contains(mediaPath)) {
                // 确保不是目录本身
                return !entryName.endsWith("/");
            }
        }

        return false;
    }
}
