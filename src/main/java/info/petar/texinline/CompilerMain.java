/*
 * Parses the command line into LatexRenderer's static options, then turns each remaining argument
 * into an HTML file. Every argument that is not a known option is taken as an input path. Each
 * path is parsed with TexInlineParser, and the resulting tree goes to HtmlGenerator. parseOpts
 * must run before the loop in main, because it fills files, and printUsage ends the process
 * whenever the arguments are unusable. The static error flag gathers failures across files and
 * decides the final exit status.
 */
package info.petar.texinline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import xtc.parser.ParseError;
import xtc.parser.Result;
import xtc.parser.SemanticValue;
import xtc.tree.Node;

public final class CompilerMain {

  /**
   * Input paths in the order they appeared on the command line. parseOpts fills this before main
   * reads it.
   */
  private static String[] files;

  /**
   * Set by a parse failure or by a throwable reaching main; it turns the final exit status from 0
   * into 1.
   */
  private static boolean error = false;

  private CompilerMain() {
    // Forbidden method
  }

  /**
   * Reports the parser's message and input index, then marks the run as failed; the remaining
   * files are still processed.
   */
  private static void printParseError(ParseError e, TexInlineParser m)
      throws IOException {
    System.err.println();
    System.err.println(e.msg + " at " + e.index);
    error = true;
  }

  private static void printUsage() {
    System.err.println("Usage: ticc [Options] <FileName>+\n");
    System.err.println("    --show-latex-output/--lo   Show LaTeX output " +
                       "(Default: Hide LaTeX output)");
    System.err.println("    --show-latex-source/--ls   Show LaTeX source " +
                       "(Default: Hide LaTeX source)");
    System.err.println("    --show-dvipng-output/--do  Show DVIPNG output " +
                       "(Default: Hide DVIPNG output)");
    System.err.println("    --latex LatexCmd           Set LaTeX command " +
                       "(Default: latex)");
    System.err.println("                               You can include "
                       + "LaTeX options");
    System.err.println("    --dvipng DviPngCmd         Set DVIPNG command " +
                       "(Default: dvipng)");
    System.err.println("                               You can include "
                       + "DVIPNG options");
    System.err.println("    --dpi Resolution           Set image resolution "+
                       "(Default: 115)");
    System.err.println("    --bg Background            Set background "+
                       "(Default: Transparent)");
    System.err.println("                               "+
                       "TeX-style color or 'Transparent'\n");
    // Because this exits with status 1, a call to printUsage never returns to its caller.
    System.exit(1);
  }

  private static void parseOpts(String[] args) {
    /* ------------------
       Command-line options
       ------------------ */

    LinkedList<String> l_files_maybe = new LinkedList<String>();

    if (null == args || 0 == args.length) {
      printUsage();
    }

    // Matching is exact, so any unrecognised argument, including an unknown "--x", is kept as a
    // file name.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--show-latex-output") || args[i].equals("--lo")) {

        LatexRenderer.optShowLatexOutput = true;

      } else if (args[i].equals("--show-latex-source") || args[i].equals("--ls")) {

        LatexRenderer.optShowLatexSource = true;

      } else if (args[i].equals("--show-dvipng-output") || args[i].equals("--do")) {

        LatexRenderer.optShowDvipngOutput = true;

      } else if (args[i].equals("--latex")) {

        // Options that take a value consume the next argument by pre-incrementing i. For args
        // ["--dpi"], i becomes 1, which is at least the length of 1, so usage is printed.
        if (++i >= args.length) {
          printUsage();
        } else {
          LatexRenderer.optLatexCmd = args[i];
        }

      } else if (args[i].equals("--dvipng")) {

        if (++i >= args.length) {
          printUsage();
        } else {
          LatexRenderer.optDvipngCmd = args[i];
        }

      } else if (args[i].equals("--dpi")) {

          if (++i >= args.length) {
            printUsage();
          } else {
            // Kept as text and handed unchanged to dvipng.
            LatexRenderer.optDpi = args[i];
          }

      } else if (args[i].equals("--no-anti-alias") || args[i].equals("--naa")) {

        // Makes every dvipng call add its non-anti-aliased rendering flags.
        LatexRenderer.optNoAntiAlias = true;

      } else if (args[i].equals("--bg")) {

        if (++i >= args.length) {
          printUsage();
        } else {
          LatexRenderer.optBg = args[i];
        }

      } else {

        l_files_maybe.add(args[i]);

      }
    }

    // poll removes the head of the list on each step, so files keeps the command-line order.
    if (l_files_maybe.size() > 0) {
      files = new String[l_files_maybe.size()];
      for (int i = 0; i < files.length; i++) {
        files[i] = l_files_maybe.poll();
      }
    } else {
      printUsage();
    }
  }

  private static void process(String fileName) {
    Reader r = null;
    try {
      try {
        // A file that cannot be opened is reported and skipped, and error is left as it was.
        r = new BufferedReader(new FileReader(fileName));
      } catch (Exception ex) {
        System.err.println("Cannot open file \""+fileName+"\"!");

        return;
      }

      // The parser receives the reader, the name and the file size in bytes, cast to int.
      TexInlineParser p = new TexInlineParser(r, fileName,
                                              (int)(new File(fileName).length()));

      // Parsing starts at position 0. The Result is either a SemanticValue holding the tree or a
      // ParseError.
      Result result = p.pSpecification(0);

      if (result.hasValue()) {
        Node node = (Node)((SemanticValue)result).value;

        new HtmlGenerator(fileName, node).generate();

      } else {
        printParseError((ParseError)result, p);
      }

    } catch (Exception ex) {
      System.err.println("===> This is techincal:");
      ex.printStackTrace();
      System.exit(1);
    } finally {
      // The reader is closed on every path, and a failure to close it is ignored.
      try {
	if (r != null) {
	  r.close();
	}
      } catch (Throwable x) {
	// Untraceable exception
      }
    }
  }

  /**
   * Application entry point.
   * 
   * @param args
   *          The command line arguments.
   **/
  public static void main(String[] args) {
    System.err.print(Constants.NAME + " ");
    System.err.println(Constants.VERSION + " (See " + Constants.URL +")");
    System.err.println(Constants.COPY);
    System.err.println(Constants.SEP);

    // Either sets files to a non-empty array or exits.
    parseOpts(args);

    for (int i = 0; i < files.length; i++) {
      System.err.println("Processing " + files[i] + " ...");

      // process handles every Exception itself, so only other throwables, such as Errors, reach
      // this handler.
      try {
        process(files[i]);
      } catch (Throwable x) {
        Throwable ex = x;

        // Guaranteed to have non-null exception by type-system
        error = true;

        // Walks to the innermost cause, so a wrapped FileNotFoundException is reported by its
        // message alone.
        while (null != ex.getCause()) {
          ex = ex.getCause();
        }

        if (ex instanceof FileNotFoundException) {
          System.err.println(ex.getMessage());
        } else {
          ex.printStackTrace();
        }
      }
    }

    if (error) {
      System.exit(1);
    } else {
      System.exit(0);
    }
  }

}
