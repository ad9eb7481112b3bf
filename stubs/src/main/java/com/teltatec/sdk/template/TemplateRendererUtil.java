/* Stand-in for the host server's SDK: renders a Velocity template of <root>/server/default/conf/template/ into the response. */
package com.teltatec.sdk.template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

import stubs.Host;

public class TemplateRendererUtil {

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
            Map<String, Object> params) {
        try {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "file");
            engine.setProperty("resource.loader.file.path",
                    Host.rootDir().resolve("server/default/conf/template").toString());
            engine.init();
            Template template = engine.getTemplate(templateName, "UTF-8");
            resp.setContentType("text/html;charset=UTF-8");
            template.merge(new VelocityContext(params), resp.getWriter());
            resp.getWriter().flush();
        } catch (Exception e) {
            throw new TemplateRendererUtilException("cannot render template " + templateName, e);
        }
    }
}
