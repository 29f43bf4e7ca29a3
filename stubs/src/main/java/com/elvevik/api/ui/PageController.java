/*
 * Stand-in for the platform that loads these plug-ins: serves /app/ui/{uri} by the page bean that
 * answers there (PageCache), its path variables set into its fields, and /app/content/** from the classpath folder content/.
 */
package com.elvevik.api.ui;

import com.elvevik.api.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Controller
@Configuration
public class PageController implements WebMvcConfigurer {

	@Autowired
	private PageCache pageCache;

	@Value("${elvevik.home:dashboard}")
	private String home;

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/app/content/**").addResourceLocations("classpath:/content/");
	}

	@RequestMapping({ "/", "/app/ui", "/app/ui/" })
	public void home(HttpServletResponse response) throws IOException {
		response.sendRedirect("/app/ui/" + home);
	}

	@RequestMapping("/app/ui/**")
	public void page(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var uri = request.getRequestURI().substring("/app/ui/".length());
		var match = pageCache.findPage(uri);
		if (match.isEmpty() || !(match.get().page() instanceof HtmlPage html)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			for (var v : match.get().variables().entrySet()) {
				var field = ReflectionUtils.findField(html.getClass(), v.getKey());
				if (field != null) {
					ReflectionUtils.makeAccessible(field);
					ReflectionUtils.setField(field, html, v.getValue());
				}
			}
			var document = html.process(uri, request, response);
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write(document.outerHtml());
		} catch (Redirect r) {
			response.sendRedirect(r.getUri());
		} catch (FileNotFoundException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (AccessDeniedException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}
}
