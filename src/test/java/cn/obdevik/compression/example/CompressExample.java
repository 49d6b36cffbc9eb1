/*
 * Command-line example that compresses one presentation in two ways. It compresses the file
 * directly, then wraps the same bytes as an uploaded multipart file and compresses them again. It
 * prints the outcome of each run. Only the result of the direct run decides the exit code and is
 * copied to the output path.
 */
package cn.obdevik.compression.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.mock.web.MockMultipartFile;

import cn.obdevik.compression.dto.CompressionResult;
import cn.obdevik.compression.service.PPTCompressor;
import cn.obdevik.compression.util.FileUtil;

/**
 * 使用示例：压缩一个 PPTX 文件，并以上传文件的方式再压缩一次
 * 用法：CompressExample 输入.pptx 输出.pptx
 */
public class CompressExample {

    public static void main(String[] args) throws IOException {
        // Exit code 2 marks wrong usage, which keeps it apart from exit code 1 for a failed
        // compression.
        if (args.length != 2) {
            System.err.println("用法: CompressExample <输入.pptx> <输出.pptx>");
            System.exit(2);
        }
        File input = new File(args[0]);
        PPTCompressor compressor = new PPTCompressor();

        // 1. 直接压缩文件
        CompressionResult result = compressor.compress(input);
        print("compress(File)", result);

        // 2. 以控制器收到的上传文件方式压缩
        if (input.isFile()) {
            MockMultipartFile upload = new MockMultipartFile("file", input.getName(),
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    Files.readAllBytes(input.toPath()));
            print("compress(MultipartFile)", compressor.compress(upload));
        }

        // A failed result has no compressed file to copy, so the program exits before copying.
        if (!result.isSuccess()) {
            System.exit(1);
        }
        // 压缩后的文件是临时文件，JVM 退出时删除，需要复制出来
        File output = new File(args[1]);
        FileUtil.copyFile(result.getCompressedFile(), output);
        System.out.println("已写出: " + output.getAbsolutePath());
    }

    /**
     * Prints sizes, rate and duplicate count on success, and only the error message on failure.
     */
    private static void print(String label, CompressionResult result) {
        if (result.isSuccess()) {
            System.out.printf("%s: 成功, %d -> %d 字节, 压缩率 %s, 去重媒体数 %d%n", label,
                    result.getOriginalSize(), result.getCompressedSize(),
                    result.getFormattedCompressionRate(), result.getDuplicateMediaCount());
        } else {
            System.out.printf("%s: 失败, %s%n", label, result.getErrorMessage());
        }
    }
}
