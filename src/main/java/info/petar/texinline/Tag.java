package info.petar.texinline;

import java.util.HashMap;
import java.util.Map;

import xtc.tree.Node;

/**
 * Tree node for one markup tag. It holds the tag's name, its kind (opening, closing or
 * self-closing) and its attributes. The constructor reads the name from element 0 of a parser
 * node, and each later child gives one attribute as a name, optionally followed by a value. source
 * rebuilds the tag text.
 */
public final class Tag extends Node {
  public static enum Type {
    Begin, End, BeginEnd
  }

  private String name;

  private Type type;

  private HashMap<String, String> attribs;

  @Override
  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  /**
   * Returns the map itself, so changes through it affect this tag.
   */
  public HashMap<String, String> getAttribs() {
    return attribs;
  }

  public String getAttrib(String attrName) {
    return attribs.get(attrName);
  }

  public Tag(Type type, Node ast) {
    this.type = type;
    this.attribs = new HashMap<String, String>();

    name = (String) ast.get(0);

    for (int i = 1; i < ast.size(); i++) {
      Node a = (Node) ast.get(i);

      // An attribute without a value is stored with null. If a name repeats, the later value
      // replaces the earlier one.
      if (a.size() == 1) {
        attribs.put((String) a.get(0), null);
      } else {
        attribs.put((String) a.get(0), (String) a.get(1));
      }
    }
  }

  /**
   * Return the print-string of this Tag. 
   */
	public String source() {
		StringBuilder sb = new StringBuilder(); 

		sb.append("<");

		if (type == Type.End)
			sb.append("/");

		sb.append(getName());

		// Attributes come out in HashMap iteration order, not in input order.
		for (Map.Entry<String, String> e : attribs.entrySet())
			sb.append(" " + e.getKey() + "=\"" + Sgml.escapeDouble(e.getValue()) + "\"");

		if (type == Type.BeginEnd)
			sb.append("/");

		sb.append(">");

		return sb.toString();
	}
}
