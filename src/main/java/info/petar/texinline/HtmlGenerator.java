/*
 * Turns a parsed tree into an HTML file beside the input, replacing each LaTeX element with a
 * rendered PNG image. generate works in two passes over the tree's children. The first pass
 * gathers the LaTeX inside the head into one shared preamble. The second pass writes strings as
 * they are, writes the head with an added comment and style, and sends each LaTeX body to
 * LatexRenderer. Images go into a ".texinline" directory next to the input. A ".texinline.tmp"
 * working directory is created for the renderer and removed at the end.
 */
package info.petar.texinline;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Iterator;

import xtc.tree.Node;

public final class HtmlGenerator {

  private String htmltex_path;

  private String html_basedir;

  /**
   * After processPath this holds the name up to its first dot. For example, "doc.html+tex" gives
   * "doc", so the output is "doc.html".
   */
  private String html_filename;

  /**
   * Keeps the final images after the run. The img src values point into it relative to the HTML
   * file.
   */
  private File pngdir;

  /**
   * Working directory where latex and dvipng run; rmTmpDir deletes it after the output is written.
   */
  private File tmpdir;

  private Node ast;

  public Node getAst() {
    return ast;
  }

  public HtmlGenerator(String fName, Node ast) {
    htmltex_path = fName;
    processPath();
    this.ast = ast;
  }

  private void processPath() {
    File f = new File(htmltex_path);
    this.html_basedir = f.getParent();
    // getParent returns null for a bare file name, so the current directory is used.
    if (html_basedir == null) {
      html_basedir = ".";
    }
    this.html_filename = f.getName();
    String[] l = html_filename.split("\\.");
    html_filename = l[0];
    pngdir = new File(html_basedir + "/.texinline");
    tmpdir = new File(html_basedir + "/.texinline.tmp");
  }

  /**
   * An existing directory is reused. If it cannot be created, a message is printed and an
   * exception aborts generate.
   */
  private void mkPngDir() throws Exception {
    if (pngdir.exists()) {
      return;
    }

    if (!pngdir.mkdir()) {
      System.err.println("Cannot create directory: " + pngdir);

      throw new Exception();
    }
  }

  private void mkTmpDir() throws Exception {
    if (tmpdir.exists()) {
      return;
    }

    if (!tmpdir.mkdir()) {
      System.err.println("Cannot create directory: " + tmpdir);

      throw new Exception();
    }
  }

  /**
   * Deletes depth-first and stops at the first entry that cannot be removed, returning false.
   */
  private static boolean rmDir(File dir) {
    if (dir.isFile()) {
      return dir.delete();
    }

    File[] file_list = dir.listFiles();

    for (int i = 0; i < file_list.length; i++) {
      if (!rmDir(file_list[i])) {
        return false;
      }
    }

    return dir.delete();
  }

  private void rmTmpDir() throws Exception {
    // A failed removal is only reported; generate still completes normally.
    if (!rmDir(tmpdir)) {
      System.err.println("Cannot remove directory: " + tmpdir);
    }
  }

  public void generate() throws Exception {
    mkPngDir();
    mkTmpDir();

    StringBuilder sb = new StringBuilder();
    // The first pass has to finish before any image is rendered, because every image is compiled
    // with the same preamble built from all LaTeX in the head.
    for (Iterator ci = ast.iterator(); ci.hasNext();) {
      Node ast0 = (Node) ci.next();

      Object elem0 = ast0.get(0);

      if (elem0 instanceof HeadElement) {
        for (Iterator i = ((HeadElement) elem0).getInsides().iterator(); i
            .hasNext();) {
          Object elem = i.next();
          if (elem instanceof LatexElement) {
            sb.append(((LatexElement) elem).getText());
          }
        }
      }
    }

    // nonstopmode keeps latex from waiting for terminal input on errors. The head text is appended
    // directly after the pagestyle command.
    String preamble = "\\nonstopmode\n" + "\\documentclass[12pt]{article}\n"
        + "\\pagestyle{empty}" + sb.toString();

    File xhtml_f = new File(html_basedir + "/" + html_filename + ".html");
    FileWriter xhtml_fw = new FileWriter(xhtml_f);

    LatexRenderer render = new LatexRenderer(tmpdir.toString(), pngdir
        .toString());

    for (Iterator ci = ast.iterator(); ci.hasNext();) {
      Node ast0 = (Node) ci.next();

      Object elem0 = ast0.get(0);

      if (elem0 instanceof String) {
        xhtml_fw.write((String) elem0);

      } else if (elem0 instanceof HeadElement) {
        xhtml_fw.write("<head>");

        xhtml_fw.write("<!--\n" + "This file was automatically generated with:\n" + Constants.NAME
            + " " + Constants.VERSION + " (See " + Constants.URL +")\n"
            + Constants.COPY + "\n" + "On " + new Date().toString() + "\n"
            + "-->\n");

        xhtml_fw.write("<style><!--" + " img.latex { vertical-align: middle; }"
            + "-->" + "</style>");

        for (Iterator i = ((HeadElement) elem0).getInsides().iterator(); i
            .hasNext();) {
          Object elem = i.next();
          if (elem instanceof String) {
            // Only string parts of the head are copied, each followed by a space. LaTeX inside the
            // head appears only in the preamble.
            xhtml_fw.write(elem + " ");
          }

        }

        xhtml_fw.write("</head>");

      } else if (elem0 instanceof LatexElement) {
        String latex_src = ((LatexElement) elem0).getText();

        // Whitespace-only LaTeX produces no image and no output.
        if (latex_src.trim().equals("")) {
          continue;
        }

        String document = "\\begin{document}" + latex_src + "\\end{document}\n";

        // Without an alt attribute the LaTeX source becomes the alt text. It is escaped for use
        // inside a double-quoted attribute.
        String alt_text = ((LatexElement) elem0).getAttrib("alt");

        if (alt_text == null) {
          alt_text = latex_src;
        }

        // Returns the image path relative to the HTML file's directory.
        String s = render.latexToPng(((LatexElement) elem0).getTag(),
            preamble + document);

        System.out.println("---> Evaluating <latex>...</latex>: " + latex_src);
        xhtml_fw.write(
          "<img" +
          " class='latex'" +
          " src=\"" + s + "\"" +
          " alt=\"" + Sgml.escapeDouble(alt_text)+ "\"" +
          "/>");

      } else {
        assert false;
      }
    }

    xhtml_fw.flush();
    xhtml_fw.close();

    rmTmpDir();
  }
}
