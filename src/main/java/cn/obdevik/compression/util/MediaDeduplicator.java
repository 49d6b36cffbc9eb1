/*
 * Finds media files with identical bytes by their MD5 hex digest and remembers, for each later
 * file, the name of the first file that had the same content. addMediaFile fills both maps and
 * must run for every file before getCanonicalName or needsReplacement are asked, since those two
 * read only the replacement map. Both maps keep growing for the life of the instance until reset
 * clears them.
 */
package cn.obdevik.compression.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 媒体文件去重工具类
 */
public class MediaDeduplicator {
    // MD5哈希 -> 文件名映射
    private final Map<String, String> mediaHashMap = new HashMap<>();
    // 原文件名 -> 替代文件名映射
    private final Map<String, String> replacementMap = new HashMap<>();

    /**
     * 添加媒体文件
     * 
     * @param fileName 文件名
     * @param data     文件数据
     * @return 如果文件是唯一的返回true，如果是重复文件返回false
     */
    public boolean addMediaFile(String fileName, byte[] data) {
        // 计算MD5哈希
        String hash = calculateMD5(data);

        // 检查是否已存在相同的文件
        String existingFile = mediaHashMap.get(hash);

        // Example: a.png added first, then b.png with the same bytes, stores b.png -> a.png and
        // returns false; adding a.png twice with the same bytes maps it to itself.
        if (existingFile != null) {
            // 发现重复文件，记录替换关系
            replacementMap.put(fileName, existingFile);
            return false;
        } else {
            // 不是重复文件，添加到映射
            mediaHashMap.put(hash, fileName);
            return true;
        }
    }

    /**
     * 获取替代文件名
     * 
     * @param fileName 原文件名
     * @return 替代文件名，如果不是重复文件则返回null
     */
    @Deprecated
    public String getReplacement(String fileName) {
        return replacementMap.get(fileName);
    }

    /**
     * 获取规范文件名（压缩包中实际存储的文件名）
     * 如果是重复文件，返回第一个出现的文件名
     * 如果不是重复文件，返回原文件名
     * 
     * @param fileName 引用的文件名
     * @return 应该在压缩包中存储的文件名
     */
    public String getCanonicalName(String fileName) {
        String replacement = replacementMap.get(fileName);
        // Names never added, and first occurrences, come back unchanged.
        return replacement != null ? replacement : fileName;
    }

    /**
     * 检查文件是否是重复文件
     * 
     * @param fileName 文件名
     * @return 如果是重复文件返回true
     */
    public boolean needsReplacement(String fileName) {
        return replacementMap.containsKey(fileName);
    }

    /**
     * 计算文件的MD5哈希值
     * 
     * @param data 文件数据
     * @return MD5哈希值
     */
    private String calculateMD5(byte[] data) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            return DigestUtils.md5Hex(bais);
        } catch (IOException e) {
            // The IOException is wrapped as unchecked so addMediaFile declares none; null data
            // fails earlier with NullPointerException.
            throw new RuntimeException("计算MD5失败", e);
        }
    }

    /**
     * 获取重复文件数量
     */
    public int getDuplicateCount() {
        return replacementMap.size();
    }

    /**
     * 获取唯一文件数量
     */
    public int getUniqueFileCount() {
        return mediaHashMap.size();
    }

    /**
     * 获取所有重复文件的映射
     */
    public Map<String, String> getReplacementMap() {
        // Returns a copy, so changes made by the caller do not touch the internal map.
        return new HashMap<>(replacementMap);
    }

    /**
     * 重置去重器
     */
    public void reset() {
        mediaHashMap.clear();
        replacementMap.clear();
    }
}
