/*
 * Finds every file ending in ".blueprint" (any case) in the directory holding the running code,
 * gunzips each one into memory, walks past its header and content records to reach an embedded
 * preview picture, and saves that picture as a PNG. decompress supplies the raw bytes; main parses
 * them with a big-endian ByteBuffer; getImageFromArray turns the pixel bytes into an ARGB image,
 * using verticalflip to put the bottom-first rows upright.
 */
package talbelix;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class TalbeLix {
    
    /**
     * Reads the whole decompressed stream into memory in 1024-byte chunks until read returns -1;
     * the try-with-resources closes all three streams even when reading fails.
     */
    public static byte[] decompress(String input) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); FileInputStream in = new FileInputStream(input); GZIPInputStream gzip = new GZIPInputStream(in)) {
            byte[] tmpBuffer = new byte[1024];
            int n = 0;
            while ((n = gzip.read(tmpBuffer)) >= 0) {
                out.write(tmpBuffer, 0, n);
            }
            return out.toByteArray();
        }
    }
    
    public static BufferedImage verticalflip(BufferedImage img) {
        BufferedImage dimg;
        Graphics2D g;
        
        int w = img.getWidth();
        int h = img.getHeight();
        
        dimg = new BufferedImage(w, h, img.getColorModel().getTransparency());
        
        g = dimg.createGraphics();
        // The source rectangle runs from y=h up to y=0, which mirrors the rows; with h=3, source
        // row 0 is drawn at destination row 2.
        g.drawImage(img, 0, 0, w, h, 0, h, w, 0, null);
        g.dispose();
        
        return dimg;
    }
    
    // Pixels are stored as A, B, G, R bytes, bottom row first.
    public static BufferedImage getImageFromArray(byte[] pixels, int width, int height) {
        // j moves four bytes per pixel, so pixels must hold at least width*height*4 bytes or an
        // ArrayIndexOutOfBoundsException is thrown; any further bytes are ignored.
        int j = 0;
        int[] dst = new int[width * height];
        for (int i = 0; i < dst.length; i++) {
            int a = pixels[j++] & 0xff;
            int b = pixels[j++] & 0xff;
            int g = pixels[j++] & 0xff;
            int r = pixels[j++] & 0xff;
            // For the bytes FF 10 20 30, a=FF, b=10, g=20 and r=30, which packs to 0xFF302010.
            dst[i] = (a << 24 | r << 16 | g << 8 | b);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // With a scansize of width, rows fill from the top, so the first stored row, which is the
        // bottom one, lands on top until the flip.
        image.setRGB(0, 0, width, height, dst, 0, width);
        image = verticalflip(image);
        return image;
    }

    public static void main(String[] args) throws IOException {
        ArrayList<File> blueprints = new ArrayList<File>();
        try {
            // When run from a jar, this resolves to the jar file itself, so its parent directory
            // is the one scanned; a URISyntaxException leaves the list empty and nothing is
            // converted.
            File jar = new File(TalbeLix.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            for (File file : jar.getParentFile().listFiles()) {
                if (file.getName().toLowerCase().endsWith(".blueprint")) {
                    blueprints.add(file);
                }
            }
        }
        catch (URISyntaxException e) {}
        // An IOException is reported for its file and the later files are still converted; main then throws the last one.
        IOException failure = null;
        for (File file : blueprints) {
            try {
                byte[] BPdata = decompress(file.getPath());
                // ByteBuffer reads big-endian by default, so every length and count below is taken
                // as big-endian.
                ByteBuffer BPbuffer = ByteBuffer.wrap(BPdata);
                // Skip the header and blueprint contents to reach the preview image
                BPbuffer.get();
                BPbuffer.getShort();
                BPbuffer.getShort();
                BPbuffer.getShort();
                BPbuffer.getLong();
                int BPnamel = BPbuffer.getInt();
                byte[] BPname = new byte[BPnamel];
                BPbuffer.get(BPname);
                int BPauthorl = BPbuffer.getInt();
                byte[] BPauthor = new byte[BPauthorl];
                BPbuffer.get(BPauthor);
                int BPworldl = BPbuffer.getInt();
                byte[] BPworld = new byte[BPworldl];
                BPbuffer.get(BPworld);
                int BPblockl = BPbuffer.getInt();
                // The block length counts bytes and is skipped two at a time, so a length of 10
                // skips 5 shorts.
                if (BPblockl > 0) {
                    for (int i = 0; i < BPblockl/2; i++) {
                        BPbuffer.getShort();
                    }
                }
                int BPobjectl = BPbuffer.getInt();
                if (BPobjectl > 0) {
                    int BPobjectN = BPbuffer.getInt();
                    // Each object record takes 2+1+12+6 = 21 bytes; the section length read above
                    // is not used to skip it.
                    for (int i = 0; i < BPobjectN; i++) {
                        BPbuffer.getShort();
                        BPbuffer.get();
                        BPbuffer.getFloat();BPbuffer.getFloat();BPbuffer.getFloat();
                        BPbuffer.getShort();BPbuffer.getShort();BPbuffer.getShort();
                    }
                }
                int BPconstrl = BPbuffer.getInt();
                if (BPconstrl > 0) {
                    int BPconstrN = BPbuffer.getInt();
                    // Each constraint record takes 2+4+12+6+6+3 = 33 bytes.
                    for (int i = 0; i < BPconstrN; i++) {
                        BPbuffer.getShort();
                        BPbuffer.getInt();
                        BPbuffer.getFloat();BPbuffer.getFloat();BPbuffer.getFloat();
                        BPbuffer.getShort();BPbuffer.getShort();BPbuffer.getShort();
                        BPbuffer.getShort();BPbuffer.getShort();BPbuffer.getShort();
                        BPbuffer.get();BPbuffer.get();BPbuffer.get();
                    }
                }
                BPbuffer.getInt();
                int Iwidth = BPbuffer.getInt();
                int Iheight = BPbuffer.getInt();
                // The format-name length is a single signed byte, so a value above 127 becomes
                // negative and the array allocation throws.
                byte formatl = BPbuffer.get();
                byte[] format = new byte[formatl];
                BPbuffer.get(format);
                int Idatal = BPbuffer.getInt();
                byte[] imagedata = new byte[Idatal];
                BPbuffer.get(imagedata);
                BPbuffer.get();
                BufferedImage image = getImageFromArray(imagedata,Iwidth,Iheight);
                // The PNG goes to the current working directory, not the blueprint's directory,
                // e.g. "house.blueprint.png".
                File imagefile = new File(file.getName() + ".png");
                ImageIO.write(image,"png",imagefile);
            }
            catch (IOException e) {
                System.err.println(file + ": " + e);
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
    
}
