/*
 * Builds a small PPTX archive inside the test and runs the compressor on it. The archive has one
 * duplicated image and one duplicated embedded object. The tests check that the later copies are
 * removed, that relationship targets are pointed at the kept copy, and that unrelated parts come
 * through byte for byte. The tests also check that size and rate fields agree, that the temporary
 * file made for an upload is removed, and that bad input gives a failure result.
 */
package cn.obdevik.compression.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

import cn.obdevik.compression.dto.CompressionResult;

/**
 * PPTCompressor 测试：在测试代码中构造小型 PPTX 包
 */
class PPTCompressorTest {

    /**
     * The same array is stored under two media names, so those two parts have identical bytes.
     */
    private static final byte[] IMAGE = new byte[4096];
    private static final byte[] OTHER_IMAGE = "other picture".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OLE = "embedded workbook".getBytes(StandardCharsets.UTF_8);
    /**
     * Checked byte for byte after compression, so the compressor must copy this part unchanged.
     */
    private static final byte[] CONTENT_TYPES =
            xml("<Types><Default Extension=\"png\" ContentType=\"image/png\"/></Types>");

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the deck file
     * names cannot clash between tests.
     */
    @TempDir
    Path tempDir;

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * compressor.
     */
    private final PPTCompressor compressor = new PPTCompressor();

    /**
     * 构造演示文稿：三张幻灯片，image2 与 image1、oleObject2 与 oleObject1 字节相同
     */
    private File buildDeck() throws IOException {
        File deck = tempDir.resolve("deck.pptx").toFile();
        // LinkedHashMap keeps insertion order, so the zip entries are written in exactly this
        // order, with relationship files before media.
        Map<String, byte[]> parts = new LinkedHashMap<>();
        parts.put("[Content_Types].xml", CONTENT_TYPES);
        parts.put("ppt/slides/_rels/slide1.xml.rels", rels("rId1", "../media/image1.png"));
        parts.put("ppt/slides/_rels/slide2.xml.rels", xml("<Relationships>"
                + "<Relationship Id=\"rId1\" Target=\"../slideLayouts/slideLayout1.xml\"/>"
                + "<Relationship Id=\"rId2\" Target=\"../media/image2.png\"/></Relationships>"));
        parts.put("ppt/slides/_rels/slide3.xml.rels", xml("<Relationships>"
                + "<Relationship Id=\"rId1\" Target=\"../media/image3.png\"/>"
                + "<Relationship Id=\"rId2\" Target=\"../embeddings/oleObject2.bin\"/></Relationships>"));
        // Slide 3 references oleObject2 before slide 4 references oleObject1. The test still
        // expects oleObject1 to be kept, because it comes first in archive entry order.
        parts.put("ppt/slides/_rels/slide4.xml.rels", rels("rId1", "../embeddings/oleObject1.bin"));
        parts.put("ppt/media/image1.png", IMAGE);
        parts.put("ppt/media/image2.png", IMAGE);
        parts.put("ppt/media/image3.png", OTHER_IMAGE);
        parts.put("ppt/embeddings/oleObject1.bin", OLE);
        parts.put("ppt/embeddings/oleObject2.bin", OLE);
        // Closing the stream through try-with-resources writes the central directory, without
        // which the file is not a readable zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(deck))) {
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                out.putNextEntry(new ZipEntry(part.getKey()));
                out.write(part.getValue());
                out.closeEntry();
            }
        }
        return deck;
    }

    /**
     * Wraps a single relationship in a Relationships root, for slides that reference only one
     * part.
     */
    private static byte[] rels(String id, String target) {
        return xml("<Relationships><Relationship Id=\"" + id + "\" Target=\"" + target + "\"/></Relationships>");
    }

    /**
     * Prepends an XML declaration and encodes as UTF-8, the same encoding the assertions use to
     * decode the rels files.
     */
    private static byte[] xml(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fails with the entry name as the message when the part is absent, instead of passing null to
     * getInputStream.
     */
    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(entry, name);
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    @Test
    void compressFileDropsDuplicatesAndPointsRelsAtKeptCopy() throws IOException {
        File deck = buildDeck();

        CompressionResult result = compressor.compress(deck);

        assertTrue(result.isSuccess(), result.getErrorMessage());
        // Two duplicates are expected, image2 matching image1 and oleObject2 matching oleObject1,
        // while image3 has different bytes.
        assertEquals(2, result.getDuplicateMediaCount());
        assertEquals(deck.length(), result.getOriginalSize());
        assertEquals(result.getCompressedFile().length(), result.getCompressedSize());
        assertTrue(result.getCompressedSize() < result.getOriginalSize());
        // The stored rate must equal the rate recomputed from the two sizes.
        assertEquals(result.calculateCompressionRate(), result.getCompressionRate(), 1e-9);

        try (ZipFile out = new ZipFile(result.getCompressedFile())) {
            assertNull(out.getEntry("ppt/media/image2.png"));
            assertNull(out.getEntry("ppt/embeddings/oleObject2.bin"));
            assertArrayEquals(IMAGE, read(out, "ppt/media/image1.png"));
            assertArrayEquals(OTHER_IMAGE, read(out, "ppt/media/image3.png"));
            assertArrayEquals(OLE, read(out, "ppt/embeddings/oleObject1.bin"));
            assertArrayEquals(CONTENT_TYPES, read(out, "[Content_Types].xml"));

            // Slide 2's image reference must be redirected to image1, and its layout relationship
            // must be left as it was.
            String slide2 = new String(read(out, "ppt/slides/_rels/slide2.xml.rels"), StandardCharsets.UTF_8);
            assertTrue(slide2.contains("Target=\"../media/image1.png\""), slide2);
            assertTrue(slide2.contains("Target=\"../slideLayouts/slideLayout1.xml\""), slide2);
            assertFalse(slide2.contains("image2.png"), slide2);

            // The unique image3 target stays as it is, while the duplicate embedding target is
            // rewritten to oleObject1.
            String slide3 = new String(read(out, "ppt/slides/_rels/slide3.xml.rels"), StandardCharsets.UTF_8);
            assertTrue(slide3.contains("Target=\"../media/image3.png\""), slide3);
            assertTrue(slide3.contains("Target=\"../embeddings/oleObject1.bin\""), slide3);
        }
    }

    @Test
    void compressMultipartFileWorksAndRemovesUploadTempFile() throws IOException {
        // The nanoTime suffix makes the name unique, so the later scan of the temp directory
        // matches only the file made from this upload.
        String name = "upload-" + System.nanoTime() + ".pptx";
        MockMultipartFile upload = new MockMultipartFile("file", name,
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                Files.readAllBytes(buildDeck().toPath()));

        CompressionResult result = compressor.compress(upload);

        assertTrue(result.isSuccess(), result.getErrorMessage());
        assertEquals(2, result.getDuplicateMediaCount());
        // The original size comes from the upload's byte count, not from a file on disk.
        assertEquals(upload.getSize(), result.getOriginalSize());
        assertTrue(result.getCompressedFile().isFile());
        // Uploads are converted to temp files whose names end with "_" plus the original name (see
        // FileUtilTest). Finding none means the compressor deleted its copy, while the compressed
        // output still exists.
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, f) -> f.endsWith("_" + name));
        assertEquals(0, left.length);
    }

    @Test
    void compressFailsWithMessageOnNonZipOrMissingFile() throws IOException {
        File notZip = tempDir.resolve("notes.pptx").toFile();
        Files.writeString(notZip.toPath(), "this is plain text, not a presentation");

        // Both a non-zip file and a path that does not exist must give a failure result with a
        // non-empty message and no output file, not a thrown exception.
        for (File input : new File[] {notZip, tempDir.resolve("missing.pptx").toFile()}) {
            CompressionResult result = compressor.compress(input);
            assertFalse(result.isSuccess());
            assertNotNull(result.getErrorMessage());
            assertFalse(result.getErrorMessage().isEmpty());
            assertNull(result.getCompressedFile());
        }
    }
}
