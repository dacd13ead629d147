/*
 * Checks three helpers without Android: CodeUtil's file MD5 and URL encoding, and how
 * CustomFileBody cuts the last chunk out of a file.
 */
package com.melnoza.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnoza.sdk.uploadfile.ChunkInfo;
import com.melnoza.sdk.uploadfile.CustomFileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void md5OfAFileAndOfAMissingOne() throws Exception {
        File file = folder.newFile("abc.mp4");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The expected value is the standard MD5 digest of the three bytes abc. A file that
        // doesn't exist gives null rather than an exception.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CodeUtil.getFileMD5(file));
        assertNull(CodeUtil.getFileMD5(new File(folder.getRoot(), "missing.mp4")));
    }

    @Test
    public void encodeUrlKeepsTheOrderAndEncodesTheValues() {
        SsjjParameters parameters = new SsjjParameters();
        parameters.add("token", "");
        parameters.add("b", "a b");
        parameters.add("a", "中&=");
        // Pairs stay in the order they were added, not sorted. An empty value leaves just token=,
        // a space becomes +, 中 becomes its three UTF-8 bytes %E4%B8%AD, and & and = become %26 and
        // %3D.
        assertEquals("token=&b=a+b&a=%E4%B8%AD%26%3D", CodeUtil.encodeUrl(parameters));
    }

    @Test
    public void theLastChunkHoldsWhatIsLeftOfTheFile() throws Exception {
        byte[] bytes = new byte[(int) CustomFileBody.chunkLength + 100];
        new Random(2).nextBytes(bytes);
        File file = folder.newFile("game.mp4");
        Files.write(file.toPath(), bytes);
        ChunkInfo chunkInfo = new ChunkInfo();
        chunkInfo.setFilePath(file.getPath());
        // Chunks count from zero, so chunk 1 is the second. The file is one chunkLength plus 100
        // bytes, so this chunk holds only the last 100, and the fixed seed keeps those bytes the
        // same on every run.
        chunkInfo.setChunk(1);

        CustomFileBody body = new CustomFileBody(chunkInfo);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        assertEquals(100, body.getContentLength());
        assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 100, bytes.length), out.toByteArray());
    }
}
