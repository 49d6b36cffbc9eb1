/*
 * Round-trips entries through the zip helpers. It writes a directory and a file entry, reads them
 * back in order, and copies one entry into a second archive. It also checks that closing an
 * archive with an entry still open raises IOException to the caller.
 */
package cn.obdevik.compression.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZipUtil 读写与复制条目测试
 */
class ZipUtilTest {

    @TempDir
    Path tempDir;

    @Test
    void writesReadsAndCopiesEntries() throws Exception {
        byte[] slide = "<p:sld>幻灯片</p:sld>".getBytes(StandardCharsets.UTF_8);
        File source = tempDir.resolve("source.zip").toFile();
        ZipArchiveOutputStream zipOut = ZipUtil.createZipFile(source);
        // A non-ASCII directory name tests that entry names keep their characters when read back.
        ZipUtil.addDirectory(zipOut, "ppt/媒体");
        ZipUtil.addEntry(zipOut, "ppt/slides/slide1.xml", slide);
        ZipUtil.closeZip(zipOut);

        List<ZipArchiveEntry> entries = Collections.list(ZipUtil.readZipEntries(source));
        // The directory entry is read back with a trailing slash, and entries come back in write
        // order.
        assertEquals(List.of("ppt/媒体/", "ppt/slides/slide1.xml"),
                entries.stream().map(ZipArchiveEntry::getName).collect(Collectors.toList()));
        assertTrue(entries.get(0).isDirectory());
        assertArrayEquals(slide, ZipUtil.readEntryContent(source, entries.get(1)));

        File copy = tempDir.resolve("copy.zip").toFile();
        ZipArchiveOutputStream copyOut = ZipUtil.createZipFile(copy);
        // Only the slide entry is copied, so the copy must hold exactly one entry with the same
        // name and bytes.
        ZipUtil.copyEntry(source, copyOut, entries.get(1));
        ZipUtil.closeZip(copyOut);

        List<ZipArchiveEntry> copied = Collections.list(ZipUtil.readZipEntries(copy));
        assertEquals(1, copied.size());
        assertEquals("ppt/slides/slide1.xml", copied.get(0).getName());
        assertArrayEquals(slide, ZipUtil.readEntryContent(copy, copied.get(0)));

        // 条目未关闭时归档无法完成：异常交给调用方，而不是只记日志
        ZipArchiveOutputStream openOut = ZipUtil.createZipFile(tempDir.resolve("open.zip").toFile());
        // The entry is opened but never closed, which leaves the archive unfinished.
        openOut.putArchiveEntry(new ZipArchiveEntry("ppt/slides/slide2.xml"));
        assertThrows(IOException.class, () -> ZipUtil.closeZip(openOut));
    }
}
