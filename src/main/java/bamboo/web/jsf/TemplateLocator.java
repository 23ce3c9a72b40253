/*
 * Maps an xhtml file name to the template file to use.
 */
package bamboo.web.jsf;

public interface TemplateLocator {
	String getTemplateFile(String xhtmlFilename);
}
