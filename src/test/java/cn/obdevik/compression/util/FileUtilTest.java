/*
 * Exercises the file helpers end to end. An upload is turned into a named temp file and its name
 * parts are read back. Bytes are written into a new subdirectory, copied and read back. Each file
 * is then deleted, including repeat and null deletes. A second test formats sizes across the
 * B/KB/MB/GB thresholds.
 */
package cn.obdevik.compression.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

/**
 * FileUtil 文件处理测试
 */
class FileUtilTest {

    @TempDir
    Path tempDir;

    @Test
    void convertsUploadAndReadsWritesCopiesAndDeletesFiles() throws Exception {
        byte[] data = "演示文稿".getBytes(StandardCharsets.UTF_8);
        // The original name carries a directory and two dots. The converted name must drop the
        // directory and keep "report.final.pptx" after a "ppt_" prefix.
        File upload = FileUtil.convertToFile(new MockMultipartFile("file", "dir/report.final.pptx", null, data));
        assertTrue(upload.getName().startsWith("ppt_"));
        assertTrue(upload.getName().endsWith("_report.final.pptx"));
        // The extension is taken after the last dot, so the base name keeps "report.final".
        assertEquals("pptx", FileUtil.getExtension(upload));
        assertTrue(FileUtil.getBaseName(upload).endsWith("_report.final"));
        assertArrayEquals(data, FileUtil.readFileToBytes(upload));

        File temp = FileUtil.createTempFile("compressed_", ".pptx");
        assertTrue(temp.isFile());
        assertTrue(temp.getName().startsWith("compressed_") && temp.getName().endsWith(".pptx"));

        // The "sub" directory does not exist beforehand, so the write has to create it.
        File written = tempDir.resolve("sub/written.bin").toFile();
        FileUtil.writeBytesToFile(written, data);
        FileUtil.copyFile(written, temp);
        assertArrayEquals(data, FileUtil.readFileToBytes(temp));

        for (File file : new File[] {upload, temp, written}) {
            FileUtil.deleteFile(file);
            assertFalse(file.exists());
        }
        // Deleting a file that is already gone, or null, must not throw.
        FileUtil.deleteFile(written);
        FileUtil.deleteFile(null);
    }

    @Test
    void formatsSizeInBytesKilobytesMegabytesAndGigabytes() throws Exception {
        File file = tempDir.resolve("sized.bin").toFile();
        // 1023 stays in bytes. 1536 / 1024 = 1.50 KB. 5.5 × 1024² gives 5.50 MB, and 3 × 1024³
        // gives 3.00 GB.
        long[] sizes = {1023, 1536, 5L * 1024 * 1024 + 512 * 1024, 3L * 1024 * 1024 * 1024};
        String[] expected = {"1023 B", "1.50 KB", "5.50 MB", "3.00 GB"};
        for (int i = 0; i < sizes.length; i++) {
            // setLength resizes the same file for each case without writing its contents.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(sizes[i]);
            }
            assertEquals(expected[i], FileUtil.getFormattedFileSize(file));
        }
    }
}
