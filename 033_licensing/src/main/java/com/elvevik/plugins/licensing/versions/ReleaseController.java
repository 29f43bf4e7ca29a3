/*
 * Serves release and download endpoints. It marks versions public, turns a product's public file
 * templates into concrete URLs and then redirects to them or streams them through the server. It
 * also renders change logs as HTML and builds download and instance chart series. File templates
 * carry a __VERSION__ placeholder, which each handler replaces with a release name before
 * comparing the result with the requested filename or hash. Lookups run with elevated rights,
 * either inside permissionService.asSystem or between setupSystemContext and clearUserContext; the
 * notification, chart and privateDownload handlers set up a user context instead.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.charts.BarChartDateLongValue;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.amcharts.BarChartLongValue;
import com.elvevik.plugins.licensing.instances.DeployedInstanceService;
import com.elvevik.plugins.licensing.products.DownloadProduct;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.utils.FileUtils;
import com.elvevik.utils.Utils;
import com.sshtools.common.ssh.components.DigestUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Registered both as a plugin extension and as a Spring controller. AuthenticatedController
 * supplies the context set-up and clearUserContext calls, which handlers pair in try/finally so
 * the context is cleared even when a lookup throws.
 */
@Extension
@Controller
public class ReleaseController extends AuthenticatedController implements PluginController {

    private static Logger log = LoggerFactory.getLogger(ReleaseController.class);
    
    @Autowired
    private ReleaseService releaseService;
    
    @Autowired
    private ProductGroupService productService; 
    
    /**
     * Provides asSystem, which wraps the lookups of the redirecting download, listing, change-log
     * and latest-version endpoints.
     */
    @Autowired
    private PermissionService permissionService;
    
    /**
     * Records download events under the key "download", the same value as
     * ReleaseService.DOWNLOAD_USAGE_KEY.
     */
    @Autowired
    private UsageService usageService; 
    
    /**
     * Used only by getDailyInstances, for per-day callback counts.
     */
    @Autowired
    private DeployedInstanceService instanceService; 
    
    /**
     * Used only by getDailyInstances, to keep one computed chart series per product and day.
     */
    @Autowired
    private CacheService cacheService; 
    
    @RequestMapping(value="/app/api/releases/sendNotification/{uuid}", method=RequestMethod.GET, produces="application/json")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public RequestStatus sendReleaseNotification(@PathVariable String uuid) {
        
        // The user context set here is cleared in the finally block, whichever path the method
        // leaves by.
        setupUserContext();
        try {
            
            ReleaseVersion release = releaseService.getObjectByUUID(uuid);
            // Boolean.TRUE.equals treats a null flag as not public, so only an explicitly public
            // version is refused, with error feedback and a false status.
            if(Boolean.TRUE.equals(release.getPublicVersion())) {
                 Feedback.error("releaseVersions", "error.alreadyPublic", release.getName());
                 return new RequestStatusImpl(false);
            }
            
            releaseService.release(release);
            
            Feedback.success("releaseVersions", "versionReleased.text", release.getName());
            return new RequestStatusImpl(true);
            
        } catch(Throwable e) {
            
            // Any failure, including errors thrown by release, becomes error feedback carrying the
            // exception message and a false status rather than an HTTP error.
            Feedback.error("releaseVersions", "versionReleased.error", e.getMessage());
            return new RequestStatusImpl(false);
            
        } finally {
            clearUserContext();
        }
    }
    
    @RequestMapping(value="/app/api/releases/testNotification/{uuid}", method=RequestMethod.GET, produces="application/json")
    @ResponseStatus(HttpStatus.OK)
    public void testReleaseNotification(@PathVariable String uuid) {
        
        setupUserContext();
        try {
            
            ReleaseVersion release = releaseService.getObjectByUUID(uuid);
            releaseService.testReleaseNotification(release);
            
            Feedback.success("releaseVersions", "notesSent.text", release.getName());
            
        } catch(Throwable e) {
            
            Feedback.error("releaseVersions", "notesSent.error", e.getMessage());
           
        } finally {
            clearUserContext();
        }
        
        // Reached whether sending succeeded or failed, because the feedback recorded above carries
        // the outcome. The finally block has already cleared the user context by the time this
        // redirect is thrown.
        throw new UriRedirect("/app/ui/search/releaseVersions");
        
    }
    
    @RequestMapping(value="/app/api/releases/download/{uuid}/{version}/{filename}", method=RequestMethod.GET)
    public void downloadRelease(@PathVariable String uuid, @PathVariable String version, @PathVariable String filename) throws FileNotFoundException {
           
        // The lambda never returns normally. It throws UriRedirect at the first template whose
        // versioned form ends with the requested filename, or ends with FileNotFoundException.
        permissionService.asSystem(() -> {
            ProductGroup product = productService.getObjectByUUID(uuid);
            if (product instanceof DownloadProduct) {              
                
                for (String publicURL : ((DownloadProduct) product).getPublicFiles()) {
                    // The version comes from the path, not from a stored release. For example,
                    // template files/app-__VERSION__.zip with version 2.1 becomes
                    // files/app-2.1.zip, which matches filename app-2.1.zip.
                    publicURL = publicURL.replace("__VERSION__", version);
                    if(publicURL.endsWith(filename)) {
                        // Usage is logged before the throw, since throwing UriRedirect ends the
                        // method.
                        usageService.log(1l, "download", version, filename, product.getCode());
                        throw new UriRedirect(publicURL);
                    }
                }   
            }   
            // Reached both for products that are not DownloadProduct and for download products
            // where no template matches.
            throw new FileNotFoundException();
        });
    }
 
    
    /**
     * JSON payload for listRelease: the release name plus every public file with its placeholder
     * already filled in. The no-argument constructor lets it be created empty.
     */
    public static class DownloadDetails implements Serializable {
        
        private String version;
        private Collection<String> urls;
        
        public DownloadDetails() {}
        
        public DownloadDetails(String version, Collection<String> urls) {
            this.version = version;
            this.urls = urls;
        }

        public String getVersion() {
            return version;
        }

        public Collection<String> getUrls() {
            return urls;
        }
        
    }
    
    @RequestMapping(value="/app/api/releases/list/current/{uuid}", method=RequestMethod.GET)
    @ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    public ResourceStatus<DownloadDetails> listRelease(@PathVariable String uuid) throws FileNotFoundException { 
           
        return permissionService.asSystem(() -> {
            ProductGroup product = productService.getObjectByUUID(uuid);
            if (product instanceof DownloadProduct) {              
                DownloadProduct dlproduct = (DownloadProduct)product;
                // The name of the release the service reports for the product fills __VERSION__ in
                // each template. The resulting list keeps the iteration order of getPublicFiles.
                ReleaseVersion release = releaseService.getReleaseVersion(dlproduct);
                return new ResourceStatus<DownloadDetails>(new DownloadDetails(release.getName(), dlproduct.getPublicFiles().stream().map(s -> s.replace("__VERSION__", release.getName())).toList()));
            }   
            throw new FileNotFoundException();
        });
    }
    
    @RequestMapping(value="/app/api/releases/latest/{uuid}/{filename}", method=RequestMethod.GET)
    public void downloadLatestRelease(@PathVariable String uuid, @PathVariable String filename) throws FileNotFoundException { 
           
        permissionService.asSystem(() -> {
            ProductGroup product = productService.getObjectByUUID(uuid);
            if (product instanceof DownloadProduct) {              
                // Uses the same matching as downloadRelease, but the version name comes from the
                // product's reported release rather than from the path.
                ReleaseVersion release = releaseService.getReleaseVersion((DownloadProduct)product);
                for (String publicURL : ((DownloadProduct) product).getPublicFiles()) {
                    publicURL = publicURL.replace("__VERSION__", release.getName());
                    if(publicURL.endsWith(filename)) {
                        usageService.log(1l, "download", release.getName(), filename, product.getCode());
                        throw new UriRedirect(publicURL);
                    }
                }   
            }   
            throw new FileNotFoundException();
        });
    }
    
    @RequestMapping(value="/app/api/releases/get/{uuid}/{filename}", method=RequestMethod.GET)
    public void downloadRelease2(@PathVariable String uuid, @PathVariable String filename) throws FileNotFoundException {
           
        permissionService.asSystem(() -> {
            // Here the UUID names a release, not a product; the product, its templates and its
            // code are all taken from that release.
            ReleaseVersion release = releaseService.getObjectByUUID(uuid);
            if (release.getProduct() instanceof DownloadProduct) {              
                
                for (String publicURL : ((DownloadProduct) release.getProduct()).getPublicFiles()) {
                    publicURL = publicURL.replace("__VERSION__", release.getName());
                    if(publicURL.endsWith(filename)) {
                        usageService.log(1l, "download", release.getName(), filename, release.getProduct().getCode());
                        throw new UriRedirect(publicURL);
                    }
                }   
            }   
            throw new FileNotFoundException();
        });
    }
    
   
    @RequestMapping(value="/app/api/releases/changes/{uuid}", method=RequestMethod.GET, produces="text/html")
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public String getChanges(HttpServletRequest request, HttpServletResponse response, @PathVariable("uuid") String uuid) throws IOException {
        
        return permissionService.asSystem(() -> {
            ProductGroup product = productService.getObjectByUUID(uuid);
                
            var releases = releaseService.getReleases(product);
            
            // The template's empty #changes div is the single insertion point. Jsoup parses the
            // page so the collected change logs can be appended into it as HTML.
            Document document = Jsoup.parse("""
                    <!DOCTYPE html>
                    <html lang="en">
                    <head>
                    	<meta http-equiv="Content-Type" content="text/html; charset=utf-8"/>    	
                    	<link type="text/css" rel="stylesheet" href="/app/ui/winlogin/css/bootstrap.min.css">
                    </head>
                    <body>	
                        <div id="container" class="scroll-content container-fluid content" style="margin: 0px auto">
                    	    <div class="row">
                    		    <div id="changes" class="col-12">
                    		    </div>
                    	    </div>
                        </div>
                    </body>
                    </html>""");
            
            // Each change log is converted with Utils.textToHTML and closed by a dashed rule, in
            // the order getReleases returns them. With no releases, the div stays empty.
            var buffer = new StringBuffer();
            for(var release : releases) {
                
                buffer.append("<p>");
                buffer.append(Utils.textToHTML(release.getChangeLog()));
                buffer.append("<br><br>--------------------------------</p>");
            }
            
            // The buffer is appended as parsed HTML markup, so the tags produced by textToHTML
            // stay live.
            document.selectFirst("#changes").append(buffer.toString());
            
            return document.toString();
        });
     
       
    }
    
    @RequestMapping(value="/app/api/releases/latest/{code}", method=RequestMethod.GET)
    @ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    public RequestStatus getReleaseVersion(@PathVariable String code) throws FileNotFoundException { 
           
        return permissionService.asSystem(() -> {
            ProductGroup product = productService.getProduct(code);
            if (product instanceof DownloadProduct) {              
                // The version name travels as the status's second argument, for example a success
                // status carrying "2.1".
                return new RequestStatusImpl(true, releaseService.getReleaseVersion((DownloadProduct) product).getName());
            }   
            throw new FileNotFoundException();
        });
    }
    
    // Download the most recent version of a product
    @RequestMapping(value="/app/api/download/latest/{code}", method=RequestMethod.GET)
    public void privateRelease(HttpServletRequest request, HttpServletResponse response, @PathVariable String code) throws IOException { 
           
        // The system context is set before the product lookup and cleared in finally.
        setupSystemContext();
        try {
            ProductGroup product = productService.getProduct(code);
            if(!(product instanceof DownloadProduct download)) {
                throw new FileNotFoundException();
            }
            
            ReleaseVersion release = releaseService.getReleaseVersion(download);
            // A download can be chosen from a product code alone only for a single-file product. A
            // product with zero or two templates yields FileNotFoundException and a logged error.
            if(download.getPublicFiles().size() != 1) {
                log.error("Cannot use /app/api/releases/latest for products with multiple releases!");
                throw new FileNotFoundException();
            }
            
            // With exactly one template, the iterator's first element is that template.
            String publicURL = download.getPublicFiles().iterator().next();
            publicURL = publicURL.replace("__VERSION__", release.getName());
            transferDownload(download, publicURL, response);
            
        } finally {
            clearUserContext();
        }
    }
    
    @RequestMapping(value="/app/api/releases/private/{uuid}/{edition}/{filename}", method=RequestMethod.GET)
    public void privateRelease(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid, @PathVariable String edition,  @PathVariable String filename) throws IOException { 
           
        // Runs under a system context, cleared in finally. The caller gets the file only if the
        // edition and filename segments select one.
        setupSystemContext();
        
        try {
            ReleaseVersion release = releaseService.getObjectByUUID(uuid);
            // A LicensedProduct is passed to transferDownload, so it is also a DownloadProduct.
            // When no licensed download of the edition matches the filename, the hash check below
            // runs on the same product.
            if (release.getProduct() instanceof LicensedProduct p) {              
                
                // The edition is looked up by the name given in the path.
                var e =  p.getEdition(edition);
                
                for (String publicURL : e.getLicensedDownloads()) {
                    publicURL = publicURL.replace("__VERSION__", release.getName());
                    if(publicURL.endsWith(filename)) {
                        transferDownload(p, publicURL, response);
                        return;
                    }
                }   
            }   
            
            if (release.getProduct() instanceof DownloadProduct download) {              
                
                for (String publicURL : download.getPublicFiles()) {
                    // Here the edition segment is compared with the SHA-1 hex of the raw template,
                    // taken before __VERSION__ is replaced. Because of this, one hash keeps naming
                    // the same template across releases.
                    var hash = DigestUtils.sha1Hex(publicURL);
                    if(edition.equals(hash)) {
                        publicURL = publicURL.replace("__VERSION__", release.getName());
                        transferDownload(download, publicURL, response);
                        return;
                    }
                }   
            }   
            
            
            // Reached when neither branch found a match, or when the product is neither kind.
            throw new FileNotFoundException();
        } finally {
            clearUserContext();
        }
    }

    /**
     * Streams a remote file through this server instead of redirecting, so the client never
     * receives the source URL.
     */
    private void transferDownload(DownloadProduct product, String publicURL, HttpServletResponse response) throws IOException {
        // Logs only the product code, without the version and filename the redirecting endpoints
        // record.
        usageService.log(1l, "download", product.getCode());
        URL url = new URL(publicURL);
        URLConnection con = url.openConnection();
        // Content type and length are copied from the remote connection before any body bytes are
        // written, since headers cannot change once the response output has started.
        response.setContentType(con.getContentType());
        response.setContentLengthLong(con.getContentLengthLong());
        // FileUtils.lastPathElement of the source URL supplies the file name the client is told to
        // save the download as.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", FileUtils.lastPathElement(publicURL)));
        
        // try-with-resources closes the remote input stream once the copy finishes or fails.
        try(var in = con.getInputStream()) {
            IOUtils.copy(in,  response.getOutputStream());
        }
    }
    
    @RequestMapping(value="/app/api/downloads/private/{uuid}/{hash}/{filename}", method=RequestMethod.GET)
    public void privateDownload(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid, @PathVariable String hash,  @PathVariable String filename) throws IOException { 
           
        // Unlike the other streaming endpoints, this one sets up the caller's user context from
        // the request.
        setupUserContext(request);
        try {
            ReleaseVersion release = releaseService.getObjectByUUID(uuid);
            if (release.getProduct() instanceof DownloadProduct p) {              
                
                // Matches by filename as the redirect endpoints do, then streams the file itself.
                // No Content-Disposition header is set on this path.
                for (String publicURL : p.getPublicFiles()) {
                    publicURL = publicURL.replace("__VERSION__", release.getName());
                    if(publicURL.endsWith(filename)) {
                        usageService.log(1l, "download", p.getCode());
                        URL url = new URL(publicURL);
                        URLConnection con = url.openConnection();
                        response.setContentType(con.getContentType());
                        response.setContentLengthLong(con.getContentLengthLong());
                        
                        try(var in = con.getInputStream()) {
                            IOUtils.copy(in,  response.getOutputStream());
                        }
                        return;
                    }
                }   
            }   
            throw new FileNotFoundException();
        } finally {
            clearUserContext();
        }
            
    }
    
    @RequestMapping(value="/app/api/downloads/monthlyDownloads/{uuid}", method=RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.OK)
    @ResponseBody
    public ResourceStatus<BarChartLongValue[]> getMonthlyDownloads(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
        
        setupUserContext(request);
        
        try {
        
            ProductGroup product = productService.getObjectByUUID(uuid);
            
            var revenue = new ArrayList<BarChartLongValue>();
        
            // Starts one year back, on the first of the month at midnight in the default time
            // zone. For example, when called in June, the first bucket covers June of the previous
            // year.
            var c = Calendar.getInstance(); 
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1); 
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            var from = c.getTime(); 
            // Builds thirteen consecutive month windows, each ending where the next begins. The
            // thirteenth is the current, still-running month and is labelled Current instead of
            // with its month name.
            for(int i = 0 ; i < 13; i++)  {
                
                var to = DateUtils.addMonths(from, 1);
                
                var m = new BarChartLongValue();
                if(i == 12) {
                    m.setLabel("Current");
                } else {
                    // The MMM pattern gives the short month name in the default locale.
                    m.setLabel(new SimpleDateFormat("MMM").format(from));
                }
                m.setValue(releaseService.getDownloads(from, to, product));
                revenue.add(m);
                
                // Advancing from to the previous window's end leaves no gap or overlap between
                // buckets.
                from = to;
            } 
            return new ResourceStatus<BarChartLongValue[]>(revenue.toArray(new BarChartLongValue[0]));
        } finally {
            clearUserContext();
        } 
       
    }
    
    @RequestMapping(value="/app/api/downloads/dailyDownloads/{uuid}", method=RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.OK)
    @ResponseBody
    public ResourceStatus<BarChartLongValue[]> geDailyDownloads(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
        
        setupUserContext(request);
        
        try {
        
            ProductGroup product = productService.getObjectByUUID(uuid);
            
            var revenue = new ArrayList<BarChartLongValue>();
        
            var c = Calendar.getInstance(); 
           
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            
            // Starts at midnight 90 days before today. The loop runs while a window's start is
            // before the current instant, so today's partial day is included, giving 91 daily
            // buckets.
            var from = DateUtils.addDays(c.getTime(), -90);
            var now = Utils.now();
            while(from.before(now))  {
                
                var to = DateUtils.addDays(from, 1);
                
                var m = new BarChartLongValue();
                // Labels use the dd-MMM pattern, for example "05-Jun" in an English default
                // locale.
                m.setLabel(new SimpleDateFormat("dd-MMM").format(from));
                m.setValue(releaseService.getDownloads(from, to, product));
                revenue.add(m);
                
                from = to;
            } 
            return new ResourceStatus<BarChartLongValue[]>(revenue.toArray(new BarChartLongValue[0]));
        } finally {
            clearUserContext();
        } 
       
    }

    @RequestMapping(value="/app/api/instances/daily/{uuid}", method=RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.OK)
    @ResponseBody
    public ResourceStatus<BarChartDateLongValue[]> getDailyInstances(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
        
        setupUserContext(request);
        
        try {
            
            // Series are cached per product UUID and keyed by the value of Utils.today(), with one
            // day in milliseconds passed as the cache duration. Repeated requests under the same
            // key therefore reuse the list without counting again.
            var cache = cacheService.<Date,List>getCacheOrCreate("isntanceChart-" + uuid, Date.class, List.class, Duration.ofDays(1).toMillis());
            
            List<BarChartDateLongValue> revenue = cache.get(Utils.today());
            // A null lookup is a cache miss and rebuilds the whole 90-day series.
            if(Objects.isNull(revenue)) {
                revenue = new ArrayList<BarChartDateLongValue>();
            
                ProductGroup product = productService.getObjectByUUID(uuid);
                
                var c = Calendar.getInstance(); 
               
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                
                var from = DateUtils.addDays(c.getTime(), -90);
                // to is kept one day ahead of from, but only the day start is passed to the count.
                var to = DateUtils.addDays(from, 1);
                // The loop stops at Utils.today() rather than at Utils.now(), which the daily
                // downloads chart uses.
                while(from.before(Utils.today()))  {
                    
                    // Boolean.getBoolean reads the system property elvevik.development. When it is
                    // "true", random values from 0 to 999 replace the callback counts.
                    if(Boolean.getBoolean("elvevik.development")) {
                        revenue.add(new BarChartDateLongValue(from, new Random().nextLong(0, 1000)));
                    } else {
                        revenue.add(new BarChartDateLongValue(from, instanceService.getCallbackCount(product, from)));
                    }
                    
                    from = to;
                    to = DateUtils.addDays(from, 1);
                } 
                
                // The rebuilt series is stored under the same key it was looked up by.
                cache.put(Utils.today(), revenue);
            }
            
            return new ResourceStatus<BarChartDateLongValue[]>(revenue.toArray(new BarChartDateLongValue[0]));
        } finally {
            clearUserContext();
        } 
       
    }
    
    
}
