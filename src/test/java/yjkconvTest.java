/*
 * Tests yjkconv by drawing PNG pictures in a temporary folder, running the program in a separate
 * JVM, and reading back the two output files it writes beside the input. Other tests call its
 * parts directly: option parsing, the preview panel, the pixel decoder and the block encoder. Each
 * output file holds a 7-byte header and then one byte per pixel for 256x212 pixels, with luminance
 * in the top 5 bits and chroma in the low 3. One test drives a file chooser on the real screen
 * with a Robot, so it needs a display.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class yjkconvTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Pixel (x, y) sits at offset HEADER + y * 256 + x in an output file.
   */
  static final int HEADER = 7;

  /** A 256x212 picture: left of column 128 one colour, from it on another. */
  File picture(String name, Color left, Color right) throws Exception {
    BufferedImage img = new BufferedImage(256, 212, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 212; y++)
      for (int x = 0; x < 256; x++) img.setRGB(x, y, (x < 128 ? left : right).getRGB());
    File f = new File(tmp.getRoot(), name);
    ImageIO.write(img, "png", f);
    return f;
  }

  static ProcessBuilder program(File dir, String... args) {
    // Four fixed slots hold the running JVM's java binary, the classpath and the main class; the
    // program's arguments follow.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    // The path is made absolute here because the fileChooser test starts the child in the
    // temporary folder, where a relative path would not resolve.
    cmd[2] = new File("target/classes").getAbsolutePath();
    cmd[3] = "yjkconv";
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).directory(dir).inheritIO();
  }

  static void runToExit(String... args) throws Exception {
    Process p = program(null, args).start();
    try {
      assertTrue("program did not exit", p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
    } finally {
      // Runs even after a failed assertion, so a hung program does not outlive the test.
      p.destroyForcibly();
    }
  }

  /** First column of row 100 whose luminance (top 5 bits) is in the bright half. */
  static int firstBright(byte[] file) {
    // A top-5-bit value of 16 or more means a byte of at least 128.
    for (int x = 0; x < 256; x++) if ((file[HEADER + 100 * 256 + x] & 0xff) >> 3 >= 16) return x;
    return -1;
  }

  @Test
  public void commandLineWritesBothBsaveFiles() throws Exception {
    File pic = picture("pic.png", Color.black, Color.white);
    runToExit("-wait", "0", pic.getPath());
    byte[] s12 = Files.readAllBytes(new File(pic.getPath() + ".s12").toPath());
    byte[] shifted = Files.readAllBytes(new File(pic.getPath() + ".12s").toPath());
    // BSAVE layout is an 0xfe id byte, then start, end and run addresses, little-endian; the end
    // address 0xd3ff is 256 * 212 - 1.
    byte[] header = {(byte) 0xfe, 0, 0, (byte) 0xff, (byte) 0xd3, 0, 0};
    for (byte[] file : new byte[][] {s12, shifted}) {
      assertEquals(HEADER + 256 * 212, file.length);
      for (int i = 0; i < HEADER; i++) assertEquals(header[i], file[i]);
    }
    assertEquals(128, firstBright(s12));
    // The .12s file is expected to carry the same edge two columns further right.
    assertEquals(130, firstBright(shifted));
    // Column 200 is white, so its luminance must be near the top of 0..31.
    assertTrue((s12[HEADER + 100 * 256 + 200] & 0xff) >> 3 >= 28);

    yjkconv conv = new yjkconv();
    conv.yjk = new int[212][256];
    try {
      // Every write to /dev/full fails, so bsave must report an IOException.
      conv.bsave("/dev/full");
      fail("a full disk was taken as saved");
    } catch (IOException e) {
    }
    // Lists this JVM's open descriptors (Linux only) to check that the failed save still closed
    // its stream.
    for (File fd : new File("/proc/self/fd").listFiles())
      assertNotEquals("file left open", "/dev/full", fd.getCanonicalPath());
  }

  @Test
  public void fileChooserPicksThePicture() throws Exception {
    picture("pic.png", Color.black, Color.white);
    Process p = program(tmp.getRoot()).start();
    try {
      Robot robot = new Robot();
      int cx = Toolkit.getDefaultToolkit().getScreenSize().width / 2;
      int cy = Toolkit.getDefaultToolkit().getScreenSize().height / 2;
      long end = System.currentTimeMillis() + 60000;
      // The screen centre turning from black is taken as the chooser having appeared.
      while (robot.getPixelColor(cx, cy).equals(Color.black)) {
        assertTrue("no file chooser", System.currentTimeMillis() < end);
        Thread.sleep(200);
      }
      Thread.sleep(500);
      // The click focuses the chooser before the file name and Enter are typed.
      robot.mouseMove(cx, cy);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      for (char c : "pic.png\n".toCharArray()) {
        int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
        robot.keyPress(key);
        robot.keyRelease(key);
        robot.delay(50);
      }
      File shifted = new File(tmp.getRoot(), "pic.png.12s");
      // The test polls until .12s reaches full size, then expects .s12 to be complete too.
      while (shifted.length() < HEADER + 256 * 212) {
        assertTrue("no BSAVE files", System.currentTimeMillis() < end);
        Thread.sleep(200);
      }
      assertEquals(HEADER + 256 * 212, new File(tmp.getRoot(), "pic.png.s12").length());
    } finally {
      p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }

  /** The chroma bits (low 3) of the 4-pixel block at column x of row 100. */
  static int chroma(byte[] file, int x) {
    int bits = 0;
    // Packs four 3-bit values, leftmost pixel highest: low bits 1, 2, 3, 4 give ((1 * 8 + 2) * 8 +
    // 3) * 8 + 4 = 668.
    for (int i = 0; i < 4; i++) bits = bits * 8 + (file[HEADER + 100 * 256 + x + i] & 7);
    return bits;
  }

  @Test
  public void smearTakesNeighboursIntoTheChroma() throws Exception {
    File pic = picture("pic.png", Color.red, Color.blue);
    runToExit(pic.getPath());
    byte[] a = Files.readAllBytes(new File(pic.getPath() + ".s12").toPath());
    runToExit("-smear", "4", pic.getPath());
    byte[] b = Files.readAllBytes(new File(pic.getPath() + ".s12").toPath());
    // Blocks at 124 and 128 touch the red-blue edge, so smearing over 4 columns changes them;
    // blocks at 40 and 200 lie far from it and must not change.
    for (int x : new int[] {124, 128}) assertNotEquals("x=" + x, chroma(a, x), chroma(b, x));
    for (int x : new int[] {40, 200}) assertEquals("x=" + x, chroma(a, x), chroma(b, x));
  }

  @Test
  public void optionsAreTakenAnywhere() {
    yjkconv conv = new yjkconv();
    String[] rest = conv.commandline(new String[] {"a", "-smear", "3", "b", "-wait", "250", "c"});
    assertArrayEquals(new String[] {"a", "b", "c"}, rest);
    assertEquals(3, conv.cmd_smear);
    assertEquals(250, conv.cmd_wait);
  }

  @Test
  public void previewShowsDecodedPixelsAtZoomThree() {
    yjkconv.cimg panel = new yjkconv().new cimg(4, 2);
    panel.img.setRGB(1, 0, 0x123456);
    new JScrollPane(panel);
    BufferedImage shown = new BufferedImage(12, 6, BufferedImage.TYPE_INT_RGB);
    panel.paint(shown.createGraphics());
    for (int y = 0; y < 6; y++)
      for (int x = 0; x < 12; x++)
        assertEquals(x + "," + y, x / 3 == 1 && y / 3 == 0 ? 0x123456 : 0, shown.getRGB(x, y) & 0xffffff);

    yjkconv.RGB rgb = new yjkconv().new RGB();
    yjkconv.yjk2rgb(16 << 3, 5, 6, 3, 1, rgb);
    assertEquals((16 - 11) * 8, rgb.r);
    assertEquals((16 + 11) * 8, rgb.g);
  }

  @Test
  public void negativeChromaSurvivesEncodeAndDecode() {
    yjkconv conv = new yjkconv();
    // One row of four pure-blue pixels is exactly one block.
    conv.rgb = new int[][] {{0x0000ff, 0x0000ff, 0x0000ff, 0x0000ff}};
    conv.yjk = new int[1][4];
    conv.convertblock2(0, 0);
    int[] block = conv.yjk[0];
    yjkconv.RGB rgb = conv.new RGB();
    yjkconv.yjk2rgb(31 << 3, block[2], block[3], block[0], block[1], rgb);
    // (0 - 127) >> 3 is -16, because the shift rounds toward minus infinity, so red and green both
    // decode to (31 - 16) * 8 = 120.
    int chroma = (0 - 255 / 2) >> 3;
    assertEquals((31 + chroma) * 8, rgb.r);
    assertEquals((31 + chroma) * 8, rgb.g);
  }
}
