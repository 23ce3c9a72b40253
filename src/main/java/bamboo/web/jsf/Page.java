/*
 * Describes a page by its context and its template file path.
 */
package bamboo.web.jsf;

public interface Page {
    Context getContext();

    String getTemplateFile();
}
