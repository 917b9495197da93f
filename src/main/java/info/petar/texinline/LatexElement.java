/*
 * Tree node pairing an opening Tag with the LaTeX text that follows it. getAttrib reads attributes
 * from that tag.
 */
package info.petar.texinline;

import xtc.tree.Node;

public final class LatexElement extends Node {

  private final Tag tag;

  private final String text;

  private final String alt;

  public Tag getTag() {
    return tag;
  }

  public String getText() {
    return text;
  }

  public String getAttrib(String str) {
    return tag.getAttribs().get(str);
  }

  public LatexElement(Tag tag, String text) {
    // Both arguments must be non-null; this is checked only when assertions are enabled.
    assert tag != null && text != null;
    this.tag = tag;
    this.text = text;

    alt = tag.getAttribs().get("alt");
  }

}
