package bamboo.web;

/**
 * <p>Exception to be thrown if the <code>HttpServletResponse</code> could
 * not find the requested page (HTTP code 404).
 */
public class PageNotFoundException extends GenericHttpException {

    /**
     * Creates an exception with the specified explanation message.
     *
     * @param msg the message explaining the exception
     */
    public PageNotFoundException(String msg) {
        // 404 Not Found.
        super(404, msg);
    }

}
