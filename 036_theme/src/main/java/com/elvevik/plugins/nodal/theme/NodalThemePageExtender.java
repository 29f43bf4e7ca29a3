/*
 * Page extender that accepts every page and URI, while its end-of-processing hook leaves the
 * parsed jsoup document untouched.
 */
package com.elvevik.plugins.nodal.theme;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
public class NodalThemePageExtender implements HtmlPageExtender {

    @Override
    public boolean isExtending(Page page, String uri) {
        return true;
    }

    @Override
    public void processEnd(Document document, String uri, Page page) throws FileNotFoundException {
        
    }

}
