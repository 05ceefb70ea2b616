/*
 * JUnit tests that drive AnyFontH the way a browser host would. They check items read from
 * parameters or a conf file, glyph drawing from a bitmap font, the effect thread, mouse-over
 * colour, link clicks and colour parsing. applet() fills the shared params map and builds proxy
 * AppletStub and AppletContext objects that answer from params, code_base and shown, so a test can
 * change these after init and the applet sees the change. frame_of() and has() then render a frame
 * and search it for a colour.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;

// Each test plays the host: it hands AnyFontH its parameters, code base (example/) and
// AppletContext, puts it in a Frame and calls init(), start(), handleEvent and update.
public class AnyFontHTest
{
  static final String FONT = "dejavu-bold-12.fnt";
  static final Color WHITE = Color.white;
  /**
   * Values the stub's getParameter returns; they pile up across applet() calls in one test, so a
   * later applet also sees earlier pairs unless a key is overwritten.
   */
  Map<String, String> params = new HashMap<String, String>();
  /**
   * The stub reads this field on every getCodeBase or getDocumentBase call, so reassigning it
   * changes what an applet already built resolves against.
   */
  URL code_base;
  Vector<String> shown = new Vector<String>();

  AnyFontH applet(String... pairs) throws Exception
  {
    // Arguments alternate key and value, so "fontFile", FONT stores one parameter.
    for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
    // The trailing slash makes the directory itself the base, so relative names resolve inside
    // example/.
    code_base = new URL("file://localhost" + new File("example").getAbsolutePath() + "/");
    ClassLoader loader = getClass().getClassLoader();
    final AppletContext context = (AppletContext) Proxy.newProxyInstance(loader,
        new Class<?>[] {AppletContext.class}, (p, m, args) -> {
          if (m.getName().equals("showDocument")) shown.addElement(args[0] + " " + args[1]);
          return null;
        });
    AppletStub stub = (AppletStub) Proxy.newProxyInstance(loader,
        new Class<?>[] {AppletStub.class}, (p, m, args) -> {
          switch (m.getName()) {
            case "getParameter": return params.get(args[0]);
            case "getCodeBase": case "getDocumentBase": return code_base;
            case "getAppletContext": return context;
            case "isActive": return true;
            default: return null;
          }
        });
    AnyFontH a = new AnyFontH();
    // The stub is set before init because init reads its parameters and code base through it.
    a.setStub(stub);
    Frame frame = new Frame();
    frame.setLayout(null);
    frame.add(a);
    a.setBounds(0, 0, 120, 30);
    // Makes the frame and applet displayable without showing a window, so calls that need a
    // displayable component behave as they would in a browser.
    frame.addNotify();
    a.init();
    return a;
  }

  // Draws a frame as the host does: the first update only makes the offscreen image.
  BufferedImage frame_of(AnyFontH a)
  {
    // Same 120 by 30 size as the bounds applet() gives the applet.
    BufferedImage img = new BufferedImage(120, 30, BufferedImage.TYPE_INT_RGB);
    a.update(img.getGraphics());
    a.update(img.getGraphics());
    return img;
  }

  /**
   * Scans every pixel for an exact RGB match; getRGB on a TYPE_INT_RGB image always reports full
   * alpha, so it compares equal to Color.getRGB.
   */
  static boolean has(BufferedImage img, Color c)
  {
    for (int x = 0; x < img.getWidth(); x++)
      for (int y = 0; y < img.getHeight(); y++)
        if (img.getRGB(x, y) == c.getRGB()) return true;
    return false;
  }

  @Test
  public void itemsFromParameters() throws Exception
  {
    // Item 3 is missing, so item 4 must not be read; slot 0 holds a default item with a black
    // colour and the vendor link.
    AnyFontH a = applet("fontFile", FONT,
        "content_1", "One", "url_1", "http://a.example/1", "color_1", "0,0,255",
        "content_2", "Two", "url_2", "http://a.example/2",
        "content_4", "Four", "url_4", "http://a.example/4");
    assertEquals(3, a.all_news.size());
    assertEquals("One", a.all_news.elementAt(1));
    assertEquals("Two", a.all_news.elementAt(2));
    assertEquals(Color.black, a.all_colors.elementAt(0));
    assertEquals(Color.blue, a.all_colors.elementAt(1));
    assertEquals(Color.black, a.all_colors.elementAt(2));
    assertEquals("http://www.examplevendor.example", a.all_urls.elementAt(0));
    assertEquals("http://a.example/2", a.all_urls.elementAt(2));
  }

  @Test
  public void itemsFromConfFile() throws Exception
  {
    // With confFile set, the items come from conf.dat in the code base and content_1 is ignored.
    AnyFontH a = applet("fontFile", FONT, "confFile", "Y", "content_1", "ignored");
    assertEquals(3, a.all_news.size());
    assertEquals("News from conf.dat, in green", a.all_news.elementAt(1));
    assertEquals(new Color(0, 128, 0), a.all_colors.elementAt(1));
    assertEquals(Color.black, a.all_colors.elementAt(2));
    assertEquals("http://localhost" + code_base.getFile() + "conf.dat", a.all_urls.elementAt(1));
  }

  @Test
  public void drawsTheFontsInkedPixels() throws Exception
  {
    AnyFontH a = applet("fontFile", FONT);
    assertEquals(12, a.font_size);
    // 95 glyphs cover the characters 0x20 to 0x7E, so glyph c belongs to character c + 0x20.
    assertEquals(95, a.font_info.size());
    // Each glyph holds a bit for each pixel, and none in the shipped font inks its last pixel:
    // a glyph's last byte read from the wrong bits would.
    for (int c = 0; c < 95; c++)
    {
      String s = (String) a.font_info.elementAt(c);
      // A glyph string holds font_size rows of width bits each.
      assertEquals(12 * ((Integer) a.chars_width.elementAt(c)).intValue(), s.length());
      assertEquals('1', s.charAt(s.length() - 1), "glyph " + (char) (c + 0x20));
    }
    // 'H' - 0x20 gives index 40.
    String h = (String) a.font_info.elementAt('H' - 0x20);
    int w = ((Integer) a.chars_width.elementAt('H' - 0x20)).intValue();
    BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(WHITE);
    g.fillRect(0, 0, 40, 20);
    a.DrawString(g, Color.red, "H", 3, 4);
    int inked = 0;
    for (int x = 0; x < 40; x++)
      for (int y = 0; y < 20; y++)
      {
        int rgb = img.getRGB(x, y);
        boolean in_glyph = x >= 3 && x < 3 + w && y >= 4 && y < 4 + 12;
        // Pixel (x, y) maps to string index (y - 4) * w + (x - 3); '0' is inked red and '1' stays
        // white. Only the top ten of the twelve rows are checked exactly, because the bottom two
        // follow the neighbour rule below.
        if (in_glyph && y - 4 < 12 - 2)
          assertEquals(h.charAt((y - 4) * w + x - 3) == '0' ? Color.red.getRGB() : WHITE.getRGB(), rgb);
        else if (!in_glyph) assertEquals(WHITE.getRGB(), rgb);
        if (rgb == Color.red.getRGB()) inked++;
      }
    assertTrue(inked > 10);

    // In the bottom rows a pixel needs two inked pixels near it in the row above, and only
    // g j p q y have the last row.
    a.font_size = 4;
    for (int c : new int[] {0, 'g' - 0x20})
    {
      a.chars_width.setElementAt(Integer.valueOf(5), c);
      // The rows read 11111, 00110, 01110, 11011, so rows 2 and 3 are the bottom rows.
      a.font_info.setElementAt("11111" + "00110" + "01110" + "11011", c);
    }
    img = new BufferedImage(10, 4, BufferedImage.TYPE_INT_RGB);
    // The space is 5 wide, so g starts at x 5 and pixel (7, 3) lies in g's column 2 of its last
    // row.
    a.DrawString(img.getGraphics(), WHITE, " g", 0, 0);
    assertEquals(WHITE.getRGB(), img.getRGB(0, 2));
    // 0xFF000000 is the new image's untouched opaque black, meaning nothing was drawn there.
    assertEquals(0xFF000000, img.getRGB(4, 2));
    assertEquals(0xFF000000, img.getRGB(2, 3));
    assertEquals(WHITE.getRGB(), img.getRGB(7, 3));
  }

  @Test
  public void effectsRunThroughItems() throws Exception
  {
    for (int action = 1; action <= 3; action++)
    {
      // Each pass overwrites action; delay 1 keeps frames fast enough to reach item 1 within the
      // 20 second limit.
      AnyFontH a = applet("fontFile", FONT, "delay", "1", "action", "" + action,
          "content_1", "abc", "url_1", "x");
      a.start();
      // The thread is captured so the test can join it after stop.
      Thread t = a.display;
      long end = System.currentTimeMillis() + 20000;
      while (a.index != 1 && System.currentTimeMillis() < end) Thread.sleep(1);
      assertEquals(1, a.index, "action " + action);
      a.stop();
      t.join(20000);
      assertFalse(t.isAlive());
    }
    // The typewriter shows sub_index + 1 characters.
    AnyFontH a = applet("fontFile", FONT, "action", "3", "content_1", "abcd", "url_1", "x");
    // index and sub_index are set directly, so the frame should show "ab" of "abcd".
    a.index = 1;
    a.sub_index = 1;
    BufferedImage shown = frame_of(a);
    BufferedImage ab = new BufferedImage(120, 30, BufferedImage.TYPE_INT_RGB);
    Graphics g = ab.getGraphics();
    g.setColor(WHITE);
    g.fillRect(0, 0, 120, 30);
    // The reference is black text on white at the applet's own offsets, and the frame must match
    // it pixel for pixel.
    a.DrawString(g, Color.black, "ab", a.x_offset, a.y_offset);
    for (int x = 0; x < 120; x++)
      for (int y = 0; y < 30; y++) assertEquals(ab.getRGB(x, y), shown.getRGB(x, y));
    // Stopped and started again, the old thread ends at its next frame, not its item's end.
    AnyFontH r = applet("fontFile", FONT, "delay", "100", "action", "1",
        "content_1", "abc", "url_1", "x", "color_1", "0,0,255");
    r.start();
    while (r.x_offset != 120) Thread.sleep(1);
    Thread t = r.display;
    r.stop();
    r.start();
    // With delay 100 a full item would take longer than this join allows, so the old thread has to
    // notice the restart at its next frame.
    t.join(5000);
    assertFalse(t.isAlive());
    r.stop();
    // An item is drawn even when its first frame passes while the host's updates wait.
    r.delay = 5;
    r.start();
    // Holding r's monitor keeps anything synchronized on the applet from drawing while item 1
    // scrolls between 50 and 100.
    synchronized (r)
    {
      while (r.index != 1 || r.x_offset > 100 || r.x_offset < 50) Thread.sleep(1);
    }
    t = r.display;
    r.stop();
    t.join(20000);
    // The thread may have moved past item 1 before stopping, so the item is set back.
    r.index = 1;
    assertTrue(has(frame_of(r), Color.blue));
  }

  @Test
  public void mouseOverRecolours() throws Exception
  {
    AnyFontH a = applet("fontFile", FONT, "mouseOverColor", "255,0,0",
        "content_1", "abc", "url_1", "x", "color_1", "0,0,255");
    a.index = 1;
    // This first frame builds the offscreen image, so the single update calls below really draw.
    frame_of(a);
    a.handleEvent(new Event(a, Event.MOUSE_ENTER, null));
    BufferedImage img = new BufferedImage(120, 30, BufferedImage.TYPE_INT_RGB);
    a.update(img.getGraphics());
    assertTrue(has(img, Color.red));
    a.handleEvent(new Event(a, Event.MOUSE_EXIT, null));
    a.update(img.getGraphics());
    assertFalse(has(img, Color.red));
    assertTrue(has(img, Color.blue));
  }

  @Test
  public void clickOpensTheItemsLink() throws Exception
  {
    AnyFontH a = applet("fontFile", FONT, "window", "_blank",
        "content_1", "a", "url_1", "http://a.example/x",
        "content_2", "b", "url_2", "/x",
        "content_3", "c", "url_3", "../x",
        "content_4", "d", "url_4", "x",
        "content_5", "e", "url_5", "xhttp://bad",
        "content_6", "f");
    for (int i = 1; i <= 6; i++)
    {
      a.index = i;
      // The arguments are target, when, id, x, y, key and modifiers.
      a.handleEvent(new Event(a, 0, Event.MOUSE_DOWN, 5, 5, 1, 0));
    }
    String dir = code_base.getFile();
    // Searching from length - 2 skips the trailing slash, so "/a/example/" gives the parent "/a/".
    String up = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
    assertEquals("[http://a.example/x _blank, http://localhost/x _blank, http://localhost" + up
        + "x _blank, http://localhost" + dir + "x _blank]", shown.toString());
    // A code base's port stays in a resolved link.
    code_base = new URL("http://127.0.0.1:8000/example/");
    // parse_url picks up the new code base through the stub and keeps port 8000.
    assertEquals("http://127.0.0.1:8000/x", a.parse_url("../x"));
  }

  @Test
  public void colours() throws Exception
  {
    // Unparseable text falls back to white, spaces after commas are accepted, and two components
    // give black.
    AnyFontH a = applet("fontFile", FONT, "backColor", "white please",
        "mouseOverColor", "10, 20, 30", "borderColor", "1,2");
    assertEquals(Color.white, a.bgcolor);
    assertEquals(new Color(10, 20, 30), a.mocolor);
    assertEquals(Color.black, a.bocolor);
  }
}
