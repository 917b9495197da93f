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
    return (String) tag.getAttribs().get(str);
  }

  public LatexElement(Tag tag, String text) {
    assert tag != null && text != null;
    this.tag = tag;
    this.text = text;

    String alt_text = (String) tag.getAttribs().get("alt");
    if (alt_text != null) {
      alt = alt_text;
    } else {
      alt = null;
    }
  }

}
