package info.petar.texinline;

/**
 * SGML/HTML escaping.
 */
public final class Sgml {

  private Sgml() {
    // Forbidden method
  }

  /**
   * Return the text made safe inside a double-quoted attribute.
   */
  public static String escapeDouble(String str) {
    // Ampersand goes first, or the entities added later would be escaped again.
    return str.replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
  }
}
