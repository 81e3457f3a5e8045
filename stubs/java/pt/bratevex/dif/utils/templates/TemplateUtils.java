/* Stand-in for the web framework (not served by any registry): templates read from the classpath, with ${name} substitution. */
package pt.bratevex.dif.utils.templates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class TemplateUtils {

    public static InputStream getTemplateStream(String path) throws IOException {
        InputStream stream = TemplateUtils.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("Template not found: " + path);
        }
        return stream;
    }

    public static StringBuffer getTemplateContent(String path, Map<String, String> params) throws IOException {
        try (InputStream stream = getTemplateStream(path)) {
            return new StringBuffer(parseTemplateLine(IOUtils.toString(stream, StandardCharsets.UTF_8), params));
        }
    }

    public static String parseTemplateLine(String line, Map<String, String> params) {
        String result = line;
        for (Map.Entry<String, String> param : params.entrySet()) {
            result = result.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
        }
        return result;
    }
}
