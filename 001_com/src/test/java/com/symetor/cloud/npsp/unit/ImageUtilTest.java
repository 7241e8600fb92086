/*
 * Checks ImageUtil's size-limited compression and its suffix and length checks on real files in a
 * JUnit temporary directory. The compression test writes a random-noise PNG and confirms that
 * checkImagesLen rejects it against Constant.MAX_FILE. It then passes the PNG through
 * compressFileProportiona and expects the returned ImageInfo to point at a new file that is under
 * the limit and keeps the aspect ratio, while the source file stays on disk. A PDF-named file of
 * zero bytes over the limit comes back with its own path.
 */
package com.symetor.cloud.npsp.unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.symetor.cloud.npsp.constant.Constant;
import com.symetor.cloud.npsp.entity.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilTest {

    @TempDir
    Path dir;

    /**
     * Builds the ImageInfo shape that compressFileProportiona and the list form of checkSuffix
     * receive here: flag "file" plus the path.
     */
    private static ImageInfo info(String path) {
        ImageInfo info = new ImageInfo();
        info.setFlag("file");
        info.setFilePath(path);
        return info;
    }

    /** Job 6: a noisy 800x700 PNG (about 1.7 MB) is scaled down in 90% steps until it is under 1 MB. */
    @Test
    void compressesLargeImageUnderLimitKeepingMostOfItsSize() throws Exception {
        BufferedImage image = new BufferedImage(800, 700, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 makes the noise, and so the PNG size and the number of scaling rounds,
        // the same on every run.
        Random random = new Random(7);
        for (int y = 0; y < 700; y++) {
            for (int x = 0; x < 800; x++) {
                // Each pixel gets an independent random 24-bit RGB value, so PNG compression finds
                // almost nothing to shrink.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File big = dir.resolve("big.png").toFile();
        ImageIO.write(image, "png", big);
        assertFalse(ImageUtil.checkImagesLen(big, Constant.MAX_FILE));

        List<ImageInfo> result = ImageUtil.compressFileProportiona(Arrays.asList(info(big.getPath())));

        File small = new File(result.get(0).getFilePath());
        // The two File paths must differ, so compression writes a new file and does not overwrite
        // the source.
        assertNotEquals(big, small);
        assertTrue(big.exists());
        assertTrue(ImageUtil.checkImagesLen(small, Constant.MAX_FILE));
        BufferedImage compressed = ImageIO.read(small);
        // Width at least 500 shows the image was not shrunk far past what the limit needed; below
        // 800 shows at least one scaling step ran.
        assertTrue(compressed.getWidth() >= 500 && compressed.getWidth() < 800, "width " + compressed.getWidth());
        // The tolerance of 0.01 on 800/700 ≈ 1.143 leaves room for width and height being rounded
        // to whole pixels after each proportional step.
        assertEquals(800.0 / 700, (double) compressed.getWidth() / compressed.getHeight(), 0.01);

        // a large PDF has no image reader: it keeps its own path
        Path pdf = Files.write(dir.resolve("scan.pdf"), new byte[(int) (Constant.MAX_FILE + 1)]);
        assertEquals(pdf.toString(), ImageUtil.compressFileProportiona(Arrays.asList(info(pdf.toString()))).get(0).getFilePath());
    }

    @Test
    void suffixAndSizeChecks() throws Exception {
        assertTrue(ImageUtil.checkSuffix("/tmp/a.jpg"));
        assertTrue(ImageUtil.checkSuffix("/tmp/a.PDF"));
        // "PDF" is accepted in upper case, while "Png" and "gif" are refused; the list form gives
        // false when its entries are png and bmp.
        assertFalse(ImageUtil.checkSuffix("/tmp/a.Png"));
        assertFalse(ImageUtil.checkSuffix("/tmp/a.gif"));
        assertFalse(ImageUtil.checkSuffix(Arrays.asList(info("a.png"), info("b.bmp"))));

        Path file = Files.write(dir.resolve("x.png"), new byte[100]);
        // The boundary is inclusive: a 100-byte file passes with limit 100 and fails with limit
        // 99.
        assertTrue(ImageUtil.checkImagesLen(file.toFile(), 100));
        assertFalse(ImageUtil.checkImagesLen(file.toFile(), 99));
        // A .png name over 100 zero bytes is still not an image, so isImage does not decide by
        // suffix alone.
        assertFalse(ImageUtil.isImage(file.toFile()));
    }
}
