package info.petar.texinline;

/**
 * Constants for this package.
 */
public interface Constants {

  /**
   * Whether debugging is enabled.
   */
  boolean DEBUG = false;

  /**
   * The major version.
   */
  int MAJOR = 0;

  /**
   * The minor version.
   */
  int MINOR = 1;

  /**
   * The revision.
   */
  int REVISION = 2;

  /**
   * The name of this implementation.
   */
  String NAME = "TeXInline/HTML Compiler";

  /**
   * Printed in the startup banner and in the comment written into each generated HTML head.
   */
  String URL = "http://www.texinline.example/";

  /**
   * The version of this implementation.
   */
  String VERSION = "0.1.2";

  String COPY = "Copyright (C) 2007 Example Author";

  String SEP = "===================================================";

  /** Indentation used in pretty printing. */
  final static int    INDENTATION    = 2;

  /** Maximum length of lines in pretty printing. */
  final static int    LINE_LENGTH    = 78;

  /** The line separator. */
  final static String LINE_SEPARATOR = System.getProperty("line.separator");

  final static char   QUALIFIER      = '.';

  final static String EXT_XDR        = "html+tex";
}
