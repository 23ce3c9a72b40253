/*
 * Writes a value into a DOM element under a key. By default the value is stored as an attribute.
 * When renderAttributesAsChildren is set, it is stored as a new child element holding the value's
 * text.
 */
package bamboo.core.attr.imp;

import bamboo.core.helpers.StringHelpers;

import org.w3c.dom.Element;

public class XmlElementSetter implements AttributeSetter<Element>{
  private boolean renderAttributesAsChildren;

  public boolean isRenderAttributesAsChildren() {
    return renderAttributesAsChildren;
  }
  
  public void setRenderAttributesAsChildren(boolean renderAttributesAsChildren) {
    this.renderAttributesAsChildren = renderAttributesAsChildren;
  }

  @Override
  public void set(Element target, String key, Object value, boolean append) {
    if (renderAttributesAsChildren) {
      // In child mode each call adds another child, so setting the same key twice leaves two
      // children. A null value adds nothing.
      if (value != null) {
        Element child = target.getOwnerDocument().createElement(key);
        child.setTextContent(convert(value));
        target.appendChild(child);
      }
    }
    else if (value == null) {
      // In attribute mode a null value removes the attribute.
      target.removeAttribute(key);
    }
    else {
      target.setAttribute(key, convert(value));
    }
  }

  private String convert(Object value) {
    return StringHelpers.safeToString(value);
  }
}
