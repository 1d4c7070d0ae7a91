/*
 * Tests that TalbeLix.main, run with no arguments, turns each gzipped blueprint found in DIR into
 * a PNG of its preview image. Each test first writes input files with writeBlueprint or write,
 * then calls main, then opens the expected outputs through output or readPng. Every one of these
 * steps records its file in written, so removeWrittenFiles can delete inputs and outputs after
 * each test and no test sees another's files.
 */
package talbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class TalbeLixTest {

    // main looks in the folder that holds its code source: the parent of target/classes here.
    private static final File DIR = new File(TalbeLix.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();

    /**
     * Holds every file a test created or expects to be created, including outputs that may never
     * appear.
     */
    private final List<File> written = new ArrayList<File>();

    /**
     * Runs after each test, whether it passed or not. A delete on a file that was never written
     * just returns false, which is ignored.
     */
    @After
    public void removeWrittenFiles() {
        for (File file : written) {
            file.delete();
        }
    }

    @Test
    public void mainWritesThePreviewOfABlueprintBesideItsCodeAsPng() throws IOException {
        // Stored bottom row first, each pixel as A, B, G, R.
        byte[] pixels = {
            (byte) 0xff, 0, 0, (byte) 0xff,   (byte) 0xff, 0x11, 0x22, 0x33,   (byte) 0xff, 0, (byte) 0xff, 0,
            (byte) 0xff, (byte) 0xff, 0, 0,   (byte) 0x80, 0x56, 0x34, 0x12,   0, 0, 0, 0 };
        writeBlueprint("job.blueprint", true, 3, 2, pixels);
        TalbeLix.main(new String[0]);
        BufferedImage png = readPng("job.blueprint.png");
        assertEquals(3, png.getWidth());
        assertEquals(2, png.getHeight());
        // Rows come out top first, so the second stored row leads. For example, its first pixel
        // A=ff, B=ff, G=00, R=00 becomes ARGB 0xff0000ff. The stored bytes 80,56,34,12 become
        // 0x80123456, which keeps the partial alpha.
        assertArrayEquals(new int[] { 0xff0000ff, 0x80123456, 0x00000000, 0xffff0000, 0xff332211, 0xff00ff00 },
                png.getRGB(0, 0, 3, 2, null, 0, 3));
    }

    @Test
    public void emptySectionsConvertToo() throws IOException {
        writeBlueprint("empty.blueprint", false, 1, 1, new byte[] { (byte) 0xff, 1, 2, 3 });
        TalbeLix.main(new String[0]);
        // The bytes ff,01,02,03 read as A, B, G, R give ARGB 0xff030201.
        assertEquals(0xff030201, readPng("empty.blueprint.png").getRGB(0, 0));
    }

    @Test
    public void onlyNamesEndingInBlueprintInAnyCaseAreTaken() throws IOException {
        byte[] pixel = { (byte) 0xff, 1, 2, 3 };
        writeBlueprint("upper.BLUEPRINT", true, 1, 1, pixel);
        writeBlueprint("other.blueprint.bak", true, 1, 1, pixel);
        TalbeLix.main(new String[0]);
        assertEquals(0xff030201, readPng("upper.BLUEPRINT.png").getRGB(0, 0));
        // The name ends in .bak, so main must skip it and write no PNG.
        assertFalse(output("other.blueprint.bak.png").exists());
    }

    @Test
    public void aFileThatIsNotGzipFailsTheRunButTheOthersStillConvert() throws IOException {
        write(new File(DIR, "broken.blueprint"), "not gzip".getBytes("US-ASCII"));
        writeBlueprint("good.blueprint", true, 1, 1, new byte[] { (byte) 0xff, 1, 2, 3 });
        try {
            TalbeLix.main(new String[0]);
            fail("main should throw for the file that is not gzip");
        }
        catch (ZipException e) {
        }
        assertFalse(output("broken.blueprint.png").exists());
        // Both files sit in DIR together, so the good file must convert even though main ends by
        // throwing ZipException for the broken one.
        assertEquals(0xff030201, readPng("good.blueprint.png").getRGB(0, 0));
    }

    // Writes a gzipped blueprint in the layout main reads; filled sections hold one object and one constraint.
    private void writeBlueprint(String name, boolean filledSections, int width, int height, byte[] pixels) throws IOException {
        File file = new File(DIR, name);
        written.add(file);
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            // The fields run in this order: a header, three length-prefixed ASCII strings, a
            // block, two counted sections, a zero int, then the preview. The preview holds width,
            // height, a four-letter channel order and the length-prefixed pixels.
            data.writeByte(1);
            data.writeShort(1);
            data.writeShort(2);
            data.writeShort(3);
            data.writeLong(4);
            for (String text : new String[] { "name", "author", "world" }) {
                data.writeInt(text.length());
                data.writeBytes(text);
            }
            // Thirty-three bytes are enough for the longest record written below.
            byte[] filler = new byte[33];
            Arrays.fill(filler, (byte) 7);
            int blockLength = filledSections ? 10 : 0;
            data.writeInt(blockLength);
            data.write(filler, 0, blockLength);
            for (int recordLength : new int[] { 21, 33 }) {
                // Each section length counts the 4-byte count plus the record, so 21 gives 25 and
                // 33 gives 37. Empty sections get length 0 and no count.
                data.writeInt(filledSections ? 4 + recordLength : 0);
                if (filledSections) {
                    data.writeInt(1);
                    data.write(filler, 0, recordLength);
                }
            }
            data.writeInt(0);
            data.writeInt(width);
            data.writeInt(height);
            data.writeByte(4);
            data.writeBytes("ABGR");
            data.writeInt(pixels.length);
            data.write(pixels);
            data.writeByte(0);
        }
    }

    private void write(File file, byte[] content) throws IOException {
        written.add(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private File output(String name) {
        // The path is relative, so it resolves against the working directory rather than DIR.
        File file = new File(name);
        written.add(file);
        return file;
    }

    private BufferedImage readPng(String name) throws IOException {
        return ImageIO.read(output(name));
    }
}
