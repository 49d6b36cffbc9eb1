/*
 * Reads and writes ZIP archives through Commons Compress, using UTF-8 for entry names on both
 * sides. Each read helper opens the given file anew and closes it before returning, so every call
 * parses the archive again. Writing follows a fixed order: createZipFile, then any mix of
 * addEntry, addDirectory and copyEntry, then closeZip to write the central directory and close the
 * stream. Each write helper opens, fills and closes exactly one entry, so entries may be added in
 * any order but never nested.
 */
package cn.obdevik.compression.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZIP工具类
 */
public class ZipUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    /**
     * 读取ZIP条目
     */
    public static Enumeration<ZipArchiveEntry> readZipEntries(File pptFile) throws
            IOException {
        // 条目列表在打开时已读入内存，关闭后仍可遍历
        try (ZipFile zipFile = new ZipFile(pptFile, StandardCharsets.UTF_8.name())) {
            return zipFile.getEntries();
        }
    }

    /**
     * 读取ZIP条目内容
     * 
     * @param pptFile  PPT文件
     * @param entry    ZIP条目
     * @return 内容字节数组
     */
    public static byte[] readEntryContent(File pptFile, ZipArchiveEntry entry) throws
            IOException {
        try (ZipFile zipFile = new ZipFile(pptFile, StandardCharsets.UTF_8.name())) {
            try (InputStream input = zipFile.getInputStream(entry)) {
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // Copies in 8192-byte chunks until read returns -1; the whole uncompressed
                    // entry ends up in memory.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    return output.toByteArray();
                }
            }
        }
    }

    /**
     * 创建ZIP文件
     */
    public static ZipArchiveOutputStream createZipFile(File
            outputFile) throws IOException {
        ZipArchiveOutputStream zipOut = new
                ZipArchiveOutputStream(outputFile);
        // Matches the UTF-8 used when reading, so names with non-ASCII characters survive a copy.
        zipOut.setEncoding("UTF-8");
        return zipOut;
    }

    /**
     * 添加文件条目到ZIP
     */
    public static void addEntry(ZipArchiveOutputStream
                                        zipOut, String entryPath, byte[] data) throws IOException {
        ZipArchiveEntry newEntry = new ZipArchiveEntry(entryPath);
        // The uncompressed length is set before the entry is opened; an empty array gives an empty
        // entry.
        newEntry.setSize(data.length);
        zipOut.putArchiveEntry(newEntry);
        zipOut.write(data);
        zipOut.closeArchiveEntry();
    }

    /**
     * 添加目录到ZIP
     */
    public static void addDirectory(ZipArchiveOutputStream
                                            zipOut, String dirPath) throws IOException {
        // The trailing slash is what marks a directory; no data follows, so for example ppt/media
        // becomes an empty entry ppt/media/.
        ZipArchiveEntry dirEntry = new ZipArchiveEntry(dirPath + "/");
        zipOut.putArchiveEntry(dirEntry);
        zipOut.closeArchiveEntry();
    }

    /**
     * 复制ZIP条目（沿用原条目的大小、压缩方式和CRC）
     * @param zipFile 源ZIP文件
     * @param outputStream 目标ZIP流
     * @param entry 要复制的条目
     * @throws IOException IO异常
     */
    public static void copyEntry(File zipFile, ZipArchiveOutputStream
            outputStream, ZipArchiveEntry entry) throws IOException {
        try (ZipFile sourceZip = new ZipFile(zipFile, StandardCharsets.UTF_8.name())) {
            try (InputStream in = sourceZip.getInputStream(entry)) {
                // getInputStream yields decompressed bytes, which the output stream compresses
                // again using the method copied below.
                ZipArchiveEntry newEntry = new ZipArchiveEntry(entry.getName());
                newEntry.setSize(entry.getSize());
                newEntry.setCompressedSize(entry.getCompressedSize());
                newEntry.setMethod(entry.getMethod());
                newEntry.setCrc(entry.getCrc());
                
                outputStream.putArchiveEntry(newEntry);
                
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                
                outputStream.closeArchiveEntry();
            }
        }
    }

    /**
     * 关闭ZIP文件（完成失败时仍会关闭）
     * @throws IOException 完成或关闭失败，归档不完整
     */
    public static void closeZip(ZipArchiveOutputStream zipOut) throws IOException {
        if (zipOut != null) {
            // The stream is closed even when finish throws; the error is logged and rethrown so
            // the caller knows the archive is incomplete, and a null stream is ignored.
            try (zipOut) {
                zipOut.finish();
            } catch (IOException e) {
                logger.error("关闭ZIP文件失败", e);
                throw e;
            }
        }
    }
}
