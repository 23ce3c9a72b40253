/*
 * Reads values from a DOM element using dotted path keys such as "a.b[1].c", as the lookup behind
 * TolerantGetter's conversions. parsePathExpression splits the key into named parts with optional
 * indexes. get walks every part but the last down to a single element. _get resolves each step
 * against an attribute of that name or against matching child elements. The final step turns leaf
 * elements into their text, so callers receive strings, elements or lists of either.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.util.InternalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElementGetter extends TolerantGetter<Element> {
  
  /**
   * Each dot-separated part may end in a bracketed index: "item[2]" becomes the name item with
   * index 2, while "item" has a null index. A bracket at position 0 leaves the whole part as the
   * name, and a non-numeric index makes Integer.parseInt throw.
   */
  static List<PathExpressionPart> parsePathExpression(String pathExpression) {
    List<PathExpressionPart> result = new ArrayList<>();
    if (pathExpression != null) {
      String[] parts = StringHelpers.split(pathExpression, ".");
      for (String part : parts) {
        Integer index = null;
        int indexOfBracket = part.indexOf('[');
        if (indexOfBracket > 0 && part.endsWith("]")) {
          index = Integer.parseInt(part.substring(indexOfBracket + 1, part.length() - 1));
          part = part.substring(0, indexOfBracket);
        }
        result.add(new PathExpressionPart(part, index));
      }
    }
    return result;
  }
  
  @Override
  public Iterable<String> keys(Element target) {
    throw new InternalException("not yet implemented");
  }
  
  @Override
  protected Object get(Element target, String key) {
    List<PathExpressionPart> parts = parsePathExpression(key);
    int n = parts.size();
    // Intermediate steps are resolved without evaluation so they yield elements to descend into. A
    // missing step, a text value or more than one matching element ends the lookup with null.
    for (int i = 0; i < n - 1; i++) {
      Object value = _get(target, parts.get(i), false);
      if (value == null) {
        return null;
      }
      else {
        if (value instanceof Element) {
          target = (Element) value;
        }
        else if (value instanceof List) {
          List<Element> elements = (List<Element>) value;
          if (elements.size() > 1) {
            return null;
          }
          target = elements.get(0);
        }
        else {
          return null;
        }
      }
    }
    // Only this last step turns a leaf element into its text.
    return _get(target, parts.get(n - 1), true);
  }
  
  private Object _get(Element element, PathExpressionPart part, boolean evaluate) {
    Object result = null;
    String key = part.getName();
    // An attribute of the given name takes precedence over child elements with that tag.
    if (element.hasAttribute(key)) {
      result = element.getAttribute(key);
    }
    else {
      List<Element> children = getChildNodes(element, key);
      if (children.size() == 0) {
        // do nothing
      }
      else if (children.size() == 1) {
        result = evaluate(children.get(0), evaluate);
      }
      else {
        Integer index = part.getIndex();
        // With several matching children and no index, all of them are returned as a list. An
        // index past the end leaves the result null.
        if (index == null) {
          result = new ArrayList<Object>();
          for (Element child : children) {
            ((List<Object>) result).add(evaluate(child, evaluate));
          }
        }
        else if (index < children.size()) {
          result = evaluate(children.get(index), evaluate);
        }
      }
    }
    return result;
  }

  /**
   * Only direct element children are collected, matched by exact tag name, so text and comment
   * nodes are skipped.
   */
  private List<Element> getChildNodes(Node node, String name) {
    NodeList children = node.getChildNodes();
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child instanceof Element) {
        Element element = (Element) child;
        if (name.equals(element.getTagName())) {
          result.add(element);
        }
      }
    }
    return result;
  }
  
  private Object evaluate(Element element, boolean enabled) {
    // When enabled, an element without element children counts as a leaf and yields its text
    // content, so <a>5</a> gives "5". Otherwise the element itself is returned.
    return enabled && !hasRealChildren(element) ? element.getTextContent() : element;
  }
  
  private boolean hasRealChildren(Node node) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        return true;
      }
    }
    return false;
  }
  
  public static void main(String[] args) throws IOException {
  }

  static class PathExpressionPart {
    private final String name;
    private final Integer index;
    
    public PathExpressionPart(String name, Integer index) {
      this.name = name;
      this.index = index;
    }
    public String getName() {
      return name;
    }
    public Integer getIndex() {
      return index;
    }
  }
}
