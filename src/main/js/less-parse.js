// bamboo's LessServlet calls parse() with the globals input and compress.
function parse() {
    var css;
    new less.Parser().parse(String(input), function (error, root) {
        if (error) {
            throw error;
        }
        css = root.toCSS({ compress: compress });
    });
    return css;
}
