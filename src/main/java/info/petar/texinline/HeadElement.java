/*
 * Wraps the parsed contents of a head section as one tree node.
 */
package info.petar.texinline;

import xtc.tree.Node;

public final class HeadElement extends Node {

  private Node insides;
  
  public Node getInsides() {
    return insides;
  }
  
  public HeadElement(Node insides) {
    this.insides = insides;
  }
}
