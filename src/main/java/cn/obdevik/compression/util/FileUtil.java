package cn.obdevik.compression.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件工具类，提供文件临时处理能力
 */
public class FileUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);
    
    /**
     * 将MultipartFile转换为临时文件
     *
     * @param multipartFile 上传的文件
     * @return 临时文件
     * @throws IOException IO异常
     */
    public static File convertToFile(MultipartFile multipartFile) throws IOException {
        // Only the base name from FilenameUtils.getName goes into the suffix, so a client path
        // like "dir/a.pptx" adds just "_a.pptx".
        String originalFilename = multipartFile.getOriginalFilename();
        if (originalFilename == null) {
            originalFilename = "upload_" + System.currentTimeMillis();
        }
        
        // 创建临时文件路径
        Path tempFilePath = Files.createTempFile("ppt_", "_" + FilenameUtils.getName(originalFilename));
        File tempFile = tempFilePath.toFile();
        // The file is removed only when the JVM exits, and its path stays registered until then.
        // Call deleteFile when done to free disk space sooner.
        tempFile.deleteOnExit(); // 程序退出时自动删除临时文件
        
        // 传输内容到临时文件
        multipartFile.transferTo(tempFile);
        return tempFile;
    }
    
    /**
     * 创建临时文件
     *
     * @param prefix 文件前缀
     * @param suffix 文件后缀
     * @return 临时文件
     * @throws IOException IO异常
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        // File.createTempFile rejects prefixes under three characters and uses ".tmp" for a null
        // suffix.
        File tempFile = File.createTempFile(prefix, suffix);
        tempFile.deleteOnExit();
        return tempFile;
    }
    
    /**
     * 读取文件内容为字节数组
     *
     * @param file 文件
     * @return 字节数组
     * @throws IOException IO异常
     */
    public static byte[] readFileToBytes(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }
    
    /**
     * 字节数组写入文件
     *
     * @param file 文件
     * @param bytes 字节数组
     * @throws IOException IO异常
     */
    public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        FileUtils.writeByteArrayToFile(file, bytes);
    }
    
    /**
     * 复制文件
     *
     * @param source 源文件
     * @param target 目标文件
     * @throws IOException IO异常
     */
    public static void copyFile(File source, File target) throws IOException {
        // Overwrites an existing target instead of throwing FileAlreadyExistsException.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    
    /**
     * 获取文件扩展名
     *
     * @param file 文件
     * @return 扩展名
     */
    public static String getExtension(File file) {
        // "a.tar.gz" gives "gz"; a name without a dot gives "".
        return FilenameUtils.getExtension(file.getName());
    }
    
    /**
     * 获取文件基本名称(不含扩展名)
     *
     * @param file 文件
     * @return 基本名称
     */
    public static String getBaseName(File file) {
        return FilenameUtils.getBaseName(file.getName());
    }
    
    /**
     * 获取格式化的文件大小
     *
     * @param file 文件
     * @return 格式化后的文件大小(例如：10.50 MB)
     */
    public static String getFormattedFileSize(File file) {
        // A missing file has length 0 and shows "0 B". 1536 bytes gives "1.50 KB". The decimal
        // mark follows the default locale.
        long size = file.length();
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * 删除文件
     *
     * @param file 文件
     */
    public static void deleteFile(File file) {
        // Null or missing files are ignored. Failures are only logged, so callers cannot tell
        // whether deletion happened.
        if (file != null && file.exists()) {
            try {
                FileUtils.delete(file);
            } catch (IOException e) {
                // 记录日志，但不抛出异常
                logger.warn("删除文件失败: {}", file.getAbsolutePath(), e);
            }
        }
    }
}
