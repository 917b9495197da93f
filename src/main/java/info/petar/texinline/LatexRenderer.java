/*
 * Renders a complete LaTeX document to a PNG. It writes a .tex file into the temporary directory,
 * runs latex and then dvipng there as external processes, and moves the image into the PNG
 * directory. The public static options are set from the command line and shared by all instances.
 * A tag's dpi, gamma and bg attributes override them for a single image. The base name comes from
 * the tag's file attribute, or else from a hash of the full source. If any step fails, a message
 * is printed and an exception is thrown.
 */
package info.petar.texinline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class LatexRenderer {
  public static boolean optShowLatexOutput  = false;
  public static boolean optShowLatexSource  = false;
  public static boolean optShowDvipngOutput = false;

  public static String optLatexCmd      = "latex";
  public static String optDvipngCmd     = "dvipng";
  public static String optDpi           = "115";
  /**
   * Default gamma, used whenever a tag has no gamma attribute.
   */
  public static String optGamma         = "1.0";
  public static boolean optNoAntiAlias  = false;
  public static String optBg            = "Transparent";

  private File tmpdir;
  private File pngdir;
  private MessageDigest md;

  public LatexRenderer(String tmpDirName, String pngDirName)
      throws Exception {
    tmpdir = new File(tmpDirName);
    pngdir = new File(pngDirName);
    md = MessageDigest.getInstance("SHA");
  }

  /**
   * Hashes the bytes of the source in the platform's default charset. The digest is reset before
   * and after use, then turned into text by Armor.armor32. Identical sources therefore get the
   * same base name.
   */
  private String calcHash(String str) throws Exception {
    byte b[] = str.getBytes();
    md.reset();
    md.update(b);
    byte[] bs = md.digest();
    md.reset();
    return new String(Armor.armor32(bs));
  }

  private boolean cmdLatex(String texBasename) throws Exception {
    // Runtime.exec splits this string on whitespace, so options may follow the command name, but
    // quoting is not interpreted.
    String cmd = optLatexCmd + " " +texBasename;

    if (optShowLatexOutput) {
      System.out.println("==> Running LaTeX: " + cmd);
    }

    // Running inside tmpdir makes latex write its .dvi and auxiliary files there.
    Process p = Runtime.getRuntime().exec(cmd, null, tmpdir);

    if (optShowLatexOutput) {
      System.out.println("==> LaTeX output:");

      BufferedReader is = new BufferedReader(new InputStreamReader(p
          .getInputStream()));
      String ll;
      while ((ll = is.readLine()) != null) {
        System.out.println(ll);
      }
      is.close();
    } else {
      // Standard output is always drained, even when hidden, so the child cannot stall on a full
      // pipe before waitFor.
      p.getInputStream().transferTo(OutputStream.nullOutputStream());
    }

    p.waitFor();

    return p.exitValue() == 0;
  }

  private boolean cmdDviPng(String texBasename, String dpi, String gamma, String bg)
      throws Exception {
    // Null per-tag values fall back to the global options.
    if (dpi == null) {
      dpi = optDpi;
    }
    if (gamma == null) {
      gamma = optGamma;
    }
    if (bg == null) {
      bg = optBg;
    }

    // With base name "abc" and the defaults, this gives "dvipng -T tight -gamma 1.0 -D 115 --png
    // -bg Transparent -o abc.png abc.dvi".
    String cmd = optDvipngCmd + " "
        + "-T tight "
        + "-gamma " + gamma + " "
        + "-D " + dpi + " "
        + "--png "
        + (optNoAntiAlias ? "--freetype0 -Q 1 " : "")
        + "-bg " + bg + " "
        + "-o " + texBasename + ".png "
        + texBasename + ".dvi";

    if (optShowDvipngOutput) {
      System.out.println("==> Running DVIPNG: " + cmd);
    }

    Process p = Runtime.getRuntime().exec(cmd, null, tmpdir);

    if (optShowDvipngOutput) {
      System.out.println("==> DVIPNG output:");

      BufferedReader is = new BufferedReader(new InputStreamReader(p
          .getInputStream()));
      String ll;
      while ((ll = is.readLine()) != null) {
        System.out.println(ll);
      }
      is.close();
    } else {
      p.getInputStream().transferTo(OutputStream.nullOutputStream());
    }

    p.waitFor();

    return p.exitValue() == 0;
  }

  public String latexToPng(Tag tag, String ltx) throws Exception {
    String o = tag.getAttrib("file");
    if (o == null) {
      o = calcHash(ltx);
    }

    String f_tex_loc = tmpdir.toString() + "/" + o + ".tex";

    FileWriter fw = new FileWriter(f_tex_loc);
    fw.write(ltx);
    fw.flush();
    fw.close();

    if (optShowLatexSource) {
      System.out.println("==> LaTeX source:");
      System.out.println(ltx);
    }

    // A relative name is enough because the command runs in tmpdir.
    if (!cmdLatex(o + ".tex")) {
      System.err.println("LaTeX error in:\n" + ltx + "\n");

      throw new Exception();
    }

    if (!cmdDviPng(o, tag.getAttrib("dpi"), tag.getAttrib("gamma"),
        tag.getAttrib("bg"))) {
      System.err.println("DviPng error for:\n" + ltx + "\n");

      throw new Exception();
    }

    File old_f = new File(tmpdir.toString() + "/" + o + ".png");

    File new_f = new File(pngdir.toString() + "/" + o + ".png");

    // An existing image is deleted first, because renameTo may not replace an existing file.
    if (new_f.exists() && !new_f.delete()) {
      System.err.println("Destination file \"" + new_f.toString()
          + "\" already exists and cannot be removed!");

      throw new Exception();
    }

    if (!old_f.renameTo(new_f)) {
      System.err.println("Cannot move \"" + old_f.toString() + "\" to \""
          + new_f.toString() + "\"!");

      throw new Exception();
    }

    return ".texinline/" + o + ".png";
  }

}
