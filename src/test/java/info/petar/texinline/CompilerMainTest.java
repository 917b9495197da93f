/*
 * Runs the compiler main class as a child process inside a fresh temporary folder, writes
 * `.html+tex` pages there, and checks the exit code, the console text, the rewritten HTML and the
 * PNG files it produces. Each `ticc` call stores the merged console output in `out`, which the
 * following assertions use as their failure message, so `ticc` must run before `out` is read. The
 * helpers locate the generated HTML and images by the paths the compiler writes relative to that
 * folder.
 */
package info.petar.texinline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ticc (CompilerMain) in a child JVM with the real latex and dvipng.
 */
public class CompilerMainTest {

  /**
   * Each test gets a new directory. The child process uses it as its working directory, so
   * relative page and image paths resolve there.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Console output of the most recent `ticc` call, overwritten on every call.
   */
  private String out;

  /**
   * Starts the same `java` binary with the test's own classpath so the child can load the main
   * class, then returns its exit code.
   */
  private int ticc(String... args) throws Exception {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"),
        "info.petar.texinline.CompilerMain"));
    cmd.addAll(Arrays.asList(args));
    // Merging stderr into stdout leaves one stream to drain. Reading all of it before `waitFor`
    // keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
        .redirectErrorStream(true).start();
    out = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  private void page(String name, String text) throws Exception {
    Files.writeString(new File(tmp.getRoot(), name + ".html+tex").toPath(), text);
  }

  private String html(String name) throws Exception {
    return Files.readString(new File(tmp.getRoot(), name + ".html").toPath());
  }

  /**
   * Matches only a single-quoted `class` and a double-quoted `src`, and captures the image path
   * relative to the temporary root.
   */
  private List<String> images(String html) {
    List<String> l = new ArrayList<String>();
    Matcher m = Pattern.compile("<img class='latex' src=\"([^\"]+)\"").matcher(html);
    while (m.find()) {
      l.add(m.group(1));
    }
    return l;
  }

  private BufferedImage png(String name) throws Exception {
    return ImageIO.read(new File(tmp.getRoot(), ".texinline/" + name + ".png"));
  }

  /**
   * Gathers the distinct ARGB values of all pixels. The size of the set serves as a rough measure
   * of anti-aliasing.
   */
  private static Set<Integer> colours(BufferedImage img) {
    Set<Integer> s = new HashSet<Integer>();
    for (int x = 0; x < img.getWidth(); x++) {
      for (int y = 0; y < img.getHeight(); y++) {
        s.add(img.getRGB(x, y));
      }
    }
    return s;
  }

  /**
   * The unsigned shift takes the alpha byte, so `0x00ffffff >>> 24` is 0, and any pixel below
   * `0xff` counts as transparent.
   */
  private static boolean transparent(Set<Integer> argb) {
    return argb.stream().anyMatch(c -> c >>> 24 != 0xff);
  }

  @Test(timeout = 120000)
  public void compilesPageToHtmlAndPngs() throws Exception {
    page("page", "<html><head lang=\"en\"><title>T</title>"
        + "<latex>\\usepackage{amsmath}</latex></head>\n"
        + "<body><!-- c --><header>H</header><p>\\dfrac "
        + "<latex>$\\dfrac{1}{2}$</latex> <latex>$a<b$</latex></p></body></html>\n");

    assertEquals(out, 0, ticc("page.html+tex"));
    String html = html("page");
    // The head's `latex` preamble block is removed, while the body comment and the `\dfrac`
    // outside any block are copied as they stand.
    assertTrue(html, html.startsWith("<html><head><!--"));
    assertTrue(html, html.contains("<title>T</title> </head>\n<body><!-- c -->"
        + "<header>H</header><p>\\dfrac <img class='latex' src="));
    assertTrue(html, html.endsWith(" alt=\"$a&lt;b$\"/></p></body></html>\n"));
    assertFalse(html, html.contains("latex>") || html.contains("amsmath"));
    List<String> srcs = images(html);
    assertEquals(2, srcs.size());
    for (String src : srcs) {
      byte[] b = Files.readAllBytes(new File(tmp.getRoot(), src).toPath());
      assertEquals("\u0089PNG", new String(b, 0, 4, "ISO-8859-1"));
    }

    // Two thousand undefined references flood LaTeX with warnings, yet the run must still exit
    // with 0.
    page("warnings", "<latex>" + "\\ref{x} ".repeat(2000) + "</latex>");
    assertEquals(out, 0, ticc("warnings.html+tex"));
  }

  @Test
  public void commandLineErrorsExitWithOne() throws Exception {
    assertEquals(1, ticc());
    assertTrue(out, out.contains("Usage: ticc [Options] <FileName>+"));
    page("page", "<latex>$x$</latex>");
    // A `--dpi` without a value is a usage error.
    assertEquals(1, ticc("page.html+tex", "--dpi"));
    assertTrue(out, out.contains("Usage: ticc"));

    // An unclosed block reports the position where the closing tag was expected.
    page("open", "<p><latex>$x$</p>");
    assertEquals(1, ticc("open.html+tex"));
    assertTrue(out, Pattern.compile("'</latex>' expected at \\d+").matcher(out).find());

    page("wrong", "<latex>$\\undefinedcommand$</latex>");
    assertEquals(1, ticc("wrong.html+tex"));
    assertTrue(out, out.contains("LaTeX error in:"));
  }

  @Test
  public void compilesEachFileAndSkipsMissingOne() throws Exception {
    page("a", "<p><latex>$a$</latex></p>");
    page("b", "<p><latex>$b$</latex></p>");

    // A missing file is reported but does not change the exit code, and the files after it are
    // still compiled.
    assertEquals(out, 0, ticc("missing.html+tex", "a.html+tex", "b.html+tex"));
    assertTrue(out, out.contains("Cannot open file \"missing.html+tex\"!"));
    String a = images(html("a")).get(0);
    String b = images(html("b")).get(0);
    assertNotEquals(a, b);
    assertTrue(new File(tmp.getRoot(), a).isFile());
    assertTrue(new File(tmp.getRoot(), b).isFile());
  }

  @Test
  public void optionsReachLatexAndDvipng() throws Exception {
    page("plain", "<latex file=\"plain\">$x+y$</latex>");
    assertEquals(out, 0, ticc("plain.html+tex"));
    BufferedImage plain = png("plain");
    assertTrue(transparent(colours(plain)));

    page("dpi", "<latex file=\"high\">$x+y$</latex>"
        + "<latex file=\"low\" dpi=\"60\">$x+y$</latex>");
    // `--ls` echoes the LaTeX source, which starts with `\nonstopmode`. The global 300 dpi makes
    // `high` wider than the default image, while the per-block `dpi` of 60 makes `low` narrower.
    assertEquals(out, 0, ticc("--ls", "--dpi", "300", "dpi.html+tex"));
    assertTrue(out, out.contains("==> LaTeX source:\n\\nonstopmode\n"));
    assertTrue(png("high").getWidth() > plain.getWidth());
    assertTrue(png("low").getWidth() < plain.getWidth());

    page("flat", "<latex file=\"flat\">$x+y$</latex>");
    // A white background with `--naa` leaves no transparent pixels and fewer distinct colours than
    // the default image.
    assertEquals(out, 0, ticc("--bg", "White", "--naa", "flat.html+tex"));
    BufferedImage flat = png("flat");
    assertFalse(transparent(colours(flat)));
    assertTrue(colours(flat).size() < colours(plain).size());

    assertEquals(1, ticc("--latex", "no-such-latex", "flat.html+tex"));
    assertEquals(1, ticc("--dvipng", "no-such-dvipng", "flat.html+tex"));
  }

  @Test
  public void latexAttributesAndNames() throws Exception {
    // Covers spaces around `=`, single-quoted values, a newline inside the tag, and empty and
    // self-closing blocks.
    page("page", "<latex file = 'named' alt=\"a<b\">$x$</latex>"
        + "<latex>$y$</latex><latex\n>$y$</latex><latex>$z$</latex>"
        + "<latex></latex><latex />");

    assertEquals(out, 0, ticc("page.html+tex"));
    String html = html("page");
    assertTrue(html, html.startsWith(
        "<img class='latex' src=\".texinline/named.png\" alt=\"a&lt;b\"/>"));
    List<String> srcs = images(html);
    assertEquals(4, srcs.size());
    // Equal formulas share one image even when the tags differ, while `$z$` gets its own.
    assertEquals(srcs.get(1), srcs.get(2));
    assertNotEquals(srcs.get(1), srcs.get(3));
    // The four images plus nothing from the two empty blocks leave three files: `named`, the
    // shared `$y$` image and `$z$`.
    assertEquals(3, new File(tmp.getRoot(), ".texinline").list().length);
  }
}
