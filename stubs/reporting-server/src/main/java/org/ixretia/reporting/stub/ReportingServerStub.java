// Stand-in for the reporting server, which is not part of this repository.
package org.ixretia.reporting.stub;

import com.ixretia.reporting.rendering.FileReportDocumentLoader;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.x2007.x01.reporting.ExceptionDocument;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.impl.EngineTask;
import org.eclipse.birt.report.model.api.AbstractScalarParameterHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.x2005.design.LibraryDocument;
import org.eclipse.birt.x2005.design.ReportDocument;
import org.hp.ixretia.localization.L10n;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDataCellBean;
import org.ixretia.reporting.model.ReportDataRowBean;
import org.ixretia.reporting.model.ReportDataRowsCollectionBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.ReportOutput;
import org.ixretia.reporting.rest.RestUri;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;
import org.w3.x2007.app.ServiceDocument;
import org.w3.x2007.app.WorkspaceDocument;

/**
 * Stand-in for the reporting server, which is not part of this repository: a plain in-memory HTTP
 * server for the REST client, bound to localhost, with the endpoint http://localhost:PORT/reporting.
 * It keeps what it is sent (definitions, libraries, their bundles, documents and executions) and
 * answers from it with the project's own code: RestUri reads the request paths, the model beans
 * read and write Atom, the rendering context runs designs into report documents, renders them and
 * extracts their data, and errors are reporting exception documents. Every restSecure path needs
 * the server's user by basic authentication.
 *
 * <p>Settings (system properties): reporting.server.port (8080), reporting.server.user (admin),
 * reporting.server.password (admin); the folders are the rendering context's settings
 * reporting.rendering.documents, reporting.rendering.temp and reporting.rendering.store.</p>
 */
public class ReportingServerStub implements HttpHandler {

    private static final Log logger = LogFactory.getLog(ReportingServerStub.class);

    private static final String CONTEXT = "/reporting";

    private static final String ATOM = "application/atom+xml";

    /**
     * The rendering context's service, shared by every server of the JVM, so BIRT starts once.
     */
    private static RenderingService rendering;

    private final int port;

    private final String user;

    private final String password;

    private HttpServer server;

    private final Map<String, Item> reports = new LinkedHashMap<String, Item>();

    private final Map<String, Item> libraries = new LinkedHashMap<String, Item>();

    /**
     * The last update time given out; it only grows, so one resource is always the newest.
     */
    private long stamp;

    /**
     * Prefix of this server's report document file names, so servers sharing the folder keep apart.
     */
    private final String filePrefix = Integer.toHexString(System.identityHashCode(this)) + "-";

    /**
     * A stored definition, library, document or execution: its entry bean, the design of a
     * definition or library, and what a definition or library holds.
     */
    private static class Item {
        AtomDocumentBean bean;
        byte[] design;
        final Map<String, byte[]> bundles = new HashMap<String, byte[]>();
        final Map<String, Item> documents = new LinkedHashMap<String, Item>();
        final Map<String, Item> executions = new LinkedHashMap<String, Item>();
    }

    /**
     * One request: its exchange, path, raw query values by name, endpoint, authenticated user (or
     * null) and body.
     */
    private static class Call {
        HttpExchange exchange;
        String method;
        String path;
        Map<String, String> query = new HashMap<String, String>();
        String base;
        String user;
        byte[] body;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        boolean isAtom() {
            return header("Content-Type") != null && header("Content-Type").startsWith(ATOM);
        }
    }

    /**
     * A failed request with the HTTP status to answer.
     */
    private static class Failure extends ReportingException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, L10n message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * @param port the port to bind on localhost, 0 for any free one
     * @param user the user that restSecure paths need
     * @param password the user's password
     */
    public ReportingServerStub(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Starts the rendering context (once per JVM) and the HTTP server.
     */
    public void start() throws IOException {
        synchronized (ReportingServerStub.class) {
            if (rendering == null) {
                rendering = new ClassPathXmlApplicationContext("context/reporting-rendering.xml")
                        .getBean("renderingService", RenderingService.class);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(CONTEXT, this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://localhost:" + getPort() + CONTEXT;
    }

    public static void main(String[] args) throws IOException {
        String user = System.getProperty("reporting.server.user", "admin");
        ReportingServerStub server = new ReportingServerStub(Integer.getInteger("reporting.server.port", 8080), user,
                System.getProperty("reporting.server.password", "admin"));
        server.start();
        logger.info(new L10nServerStub("ReportingServerStub.started").arg(server.getEndpoint()).arg(user));
    }

    /**
     * Answers one request; any failure is answered with a reporting exception document.
     */
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.exchange = exchange;
        call.method = exchange.getRequestMethod();
        try {
            synchronized (this) {
                dispatch(call);
            }
        } catch (Exception e) {
            fail(call, e);
        } finally {
            exchange.close();
        }
    }

    private void dispatch(Call call) throws Exception {
        URI requestUri = call.exchange.getRequestURI();
        call.path = RestUri.normalizeUri(requestUri.getPath());
        if (requestUri.getRawQuery() != null) {
            for (String pair : requestUri.getRawQuery().split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                call.query.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
            }
        }
        call.base = "http://" + call.header("Host") + CONTEXT;
        call.user = user(call.header("Authorization"));
        call.body = call.exchange.getRequestBody().readAllBytes();
        if (call.path.startsWith(CONTEXT + "/restSecure") && call.user == null) {
            throw new Failure(401, new L10nServerStub("ReportingServerStub.unauthorized").arg(call.path));
        }

        RestUri uri = new RestUri(requestUri.toString(), CONTEXT);
        if (call.path.equals(CONTEXT)) {
            allow(call, call.method.equals("GET"));
            send(call, 200, "application/atomsvc+xml", serviceDocument(call.base));
        } else if (call.path.matches(CONTEXT + "/rest(Secure)?/(reports|libraries)")) {
            String kind = call.path.substring(call.path.lastIndexOf('/') + 1);
            collection(call, items(kind), kind, kind, null);
        } else if (uri.isDefinitionUri() || uri.isLibraryUri()) {
            String kind = uri.isLibraryUri() ? "libraries" : "reports";
            member(call, items(kind), kind, kind, null, uri.isLibraryUri() ? uri.getLibraryName() : uri.getDefinitionName());
        } else if (uri.isDefinitionBundleUri() || uri.isLibraryBundleUri()) {
            String kind = uri.isLibraryBundleUri() ? "libraries" : "reports";
            bundle(call, find(items(kind), uri.isLibraryBundleUri() ? uri.getLibraryName() : uri.getDefinitionName(), null, call.path));
        } else if (uri.isDocumentsCollectionUri() || uri.isExecutionsCollectionUri()) {
            String kind = uri.isDocumentsCollectionUri() ? "documents" : "executions";
            String definition = uri.getDefinitionName();
            Item item = find(reports, definition, null, call.path);
            collection(call, kind.equals("documents") ? item.documents : item.executions, kind,
                    "reports/" + definition + "/" + kind, definition);
        } else if (uri.isDocumentUri() || uri.isExecutionUri()) {
            String kind = uri.isDocumentUri() ? "documents" : "executions";
            String definition = uri.getDefinitionName();
            Item item = find(reports, definition, null, call.path);
            member(call, kind.equals("documents") ? item.documents : item.executions, kind,
                    "reports/" + definition + "/" + kind, definition, uri.isDocumentUri() ? uri.getDocumentName() : uri.getExecutionName());
        } else if (uri.isResourceUri() && uri.getResourceName().equals("content")) {
            allow(call, call.method.equals("GET"));
            content(call, uri.getDefinitionName(), find(find(reports, uri.getDefinitionName(), null, call.path).documents,
                    uri.getDocumentName(), null, call.path));
        } else {
            throw new Failure(404, new L10nServerStub("ReportingServerStub.notFound").arg(call.path));
        }
    }

    private Map<String, Item> items(String kind) {
        return kind.equals("libraries") ? libraries : reports;
    }

    /**
     * GET gives the feed, POST adds a member (a document runs its definition's design), PUT stores
     * each entry of the feed sent and gives the feed of them.
     *
     * @param definition the definition of documents and executions, null for the others
     */
    private void collection(Call call, Map<String, Item> items, String kind, String path, String definition) throws Exception {
        if (call.method.equals("GET")) {
            send(call, 200, ATOM, feed(kind, items.values(), call.query, call.base + "/rest/" + path));
        } else if (call.method.equals("POST")) {
            Item sent = parse(call, kind, null);
            String preferred = sent.bean.getId() == null || sent.bean.getId().length() == 0 ? kind + "-" + (items.size() + 1) : sent.bean.getId();
            String name = preferred;
            for (int i = 2; items.containsKey(name); i++) {
                name = preferred + "-" + i;
            }
            Item item = definition == null || !kind.equals("documents")
                    ? put(call, items, name, sent.bean, sent.design, path + "/" + name)
                    : run(call, definition, find(reports, definition, null, call.path), name, (ReportDocumentBean) sent.bean);
            call.exchange.getResponseHeaders().set("Location", item.bean.getSelfUrl());
            send(call, 201, ATOM, entry(item));
        } else {
            allow(call, call.method.equals("PUT"));
            List<Item> stored = new ArrayList<Item>();
            for (EntryDocument.Entry entry : FeedDocument.Factory.parse(new ByteArrayInputStream(call.body)).getFeed().getEntryArray()) {
                AtomDocumentBean bean = bean(kind, entry);
                String name = bean.getId() == null ? kind + "-" + (items.size() + 1) : bean.getId();
                stored.add(put(call, items, name, bean, design(bean), path + "/" + name));
            }
            send(call, 200, ATOM, feed(kind, stored, new HashMap<String, String>(), call.base + "/rest/" + path));
        }
    }

    /**
     * GET gives the entry (or the raw design, or a document rendered, by Accept), PUT replaces it and
     * DELETE removes it; both give the entry.
     *
     * @param name the member's name, or "last" for the newest one matching ?query=
     */
    private void member(Call call, Map<String, Item> items, String kind, String path, String definition, String name) throws Exception {
        // The query of a definition or library is a category filter, that of a document its rendering
        // parameters.
        Item item = find(items, name, definition == null ? call.query.get("query") : null, call.path);
        name = item.bean.getId();
        String accept = call.header("Accept") == null ? "*/*" : call.header("Accept").split("[,;]")[0].trim();
        if (call.method.equals("GET")) {
            Map<String, String> parameters = renderingParameters(call.query);
            String mime = accept.equals("*/*") ? parameters.get("alt") : accept;
            if (item.design != null && accept.equals("application/xml")) {
                send(call, 200, "application/xml", item.design);
            } else if (kind.equals("documents") && mime != null && !mime.startsWith(ATOM)) {
                send(call, 200, mime, render(call, definition, name, mime, parameters));
            } else {
                send(call, 200, ATOM, entry(item));
            }
        } else if (call.method.equals("PUT")) {
            Item sent = parse(call, kind, item);
            send(call, 200, ATOM, entry(put(call, items, name, sent.bean, sent.design, path + "/" + name)));
        } else {
            allow(call, call.method.equals("DELETE"));
            items.remove(name);
            if (kind.equals("documents")) {
                new File(folder(), file(definition, name)).delete();
            }
            send(call, 200, ATOM, entry(item));
        }
    }

    /**
     * Bundle bytes kept per content-language: POST creates (409 if there is one), PUT replaces,
     * GET gives and DELETE removes an existing one (404 if there is none).
     */
    private void bundle(Call call, Item item) throws IOException {
        String language = String.valueOf(call.header("Content-Language"));
        byte[] bundle = item.bundles.get(language);
        if (call.method.equals("POST") && bundle != null) {
            throw new Failure(409, new L10nServerStub("ReportingServerStub.bundleExists").arg(call.path).arg(language));
        }
        if (!call.method.equals("POST") && bundle == null) {
            throw new Failure(404, new L10nServerStub("ReportingServerStub.notFound").arg(call.path + " (" + language + ")"));
        }
        if (call.method.equals("GET")) {
            send(call, 200, "text/plain", bundle);
        } else if (call.method.equals("DELETE")) {
            item.bundles.remove(language);
            send(call, 200, null, new byte[0]);
        } else {
            allow(call, call.method.equals("POST") || call.method.equals("PUT"));
            item.bundles.put(language, call.body);
            send(call, call.method.equals("POST") ? 201 : 200, null, new byte[0]);
        }
    }

    /**
     * Runs the definition's design with the document's report parameters into its report document
     * and records the execution as finished, or as failed with the error as its content.
     */
    private Item run(Call call, String definition, Item item, String name, ReportDocumentBean document) {
        String error = null;
        try {
            IReportEngine engine = rendering.getReportEngine();
            IReportRunnable design = engine.openReportDesign(definition, new ByteArrayInputStream(item.design));
            IRunTask task = engine.createRunTask(design);
            try {
                for (Object parameter : document.getReportParametersAsMap().entrySet()) {
                    String parameterName = (String) ((Map.Entry) parameter).getKey();
                    Object value = ((Map.Entry) parameter).getValue();
                    ParameterHandle handle = ((ModuleHandle) design.getDesignHandle()).findParameter(parameterName);
                    if (handle instanceof AbstractScalarParameterHandle) {
                        value = EngineTask.convertParameterType(value, ((AbstractScalarParameterHandle) handle).getDataType());
                    }
                    task.setParameterValue(parameterName, value);
                }
                task.run(new File(folder(), file(definition, name)).getPath());
                if (!task.getErrors().isEmpty()) {
                    error = String.valueOf(task.getErrors().get(0));
                }
            } finally {
                task.close();
            }
        } catch (Exception e) {
            error = e.toString();
        }
        ReportExecutionBean.setExecutionStatus(document, error == null ? 3 : 0);
        Item stored = put(call, item.documents, name, document, null, "reports/" + definition + "/documents/" + name);
        ReportExecutionBean execution = ReportExecutionBean.getInstance(document);
        // The execution gets links of its own instead of the document's.
        execution.setLinks(null);
        execution.setExecutionStatus(error == null ? 3 : 0);
        if (error != null) {
            execution.setContent(new TextBean(error));
        }
        put(call, item.executions, name, execution, null, "reports/" + definition + "/executions/" + name);
        return stored;
    }

    /**
     * The document's content: with alt=text/csv (the default) the rows of the result set named by
     * dataset (all without it) as CSV, with another alt the document rendered to it.
     */
    private void content(Call call, String definition, Item document) throws IOException {
        String alt = decode(call.query.getOrDefault("alt", "text/csv"));
        String name = document.bean.getId();
        if (!alt.equals("text/csv")) {
            send(call, 200, alt, render(call, definition, name, alt, renderingParameters(call.query)));
            return;
        }
        String dataset = call.query.containsKey("dataset") ? decode(call.query.get("dataset")) : null;
        DataRow[] rows = rendering.extractData(definition, file(definition, name), dataset, null);
        ReportDataRowBean[] beans = new ReportDataRowBean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            beans[i] = new ReportDataRowBean();
            beans[i].setId(rows[i].getID());
            beans[i].setResultSet(rows[i].getResultSet());
            DataRow.Cell[] cells = rows[i].getCells();
            ReportDataCellBean[] dataCells = new ReportDataCellBean[cells.length];
            for (int c = 0; c < cells.length; c++) {
                dataCells[c] = new ReportDataCellBean(cells[c].getColumnLabel() != null ? cells[c].getColumnLabel()
                        : cells[c].getColumnName(), cells[c].getValue());
            }
            beans[i].setDataCells(dataCells);
        }
        ReportDataRowsCollectionBean collection = new ReportDataRowsCollectionBean();
        collection.setReportDataRows(beans);
        StringWriter csv = new StringWriter();
        collection.toCsv(csv);
        send(call, 200, "text/csv; charset=UTF-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private byte[] render(Call call, String definition, String name, String mime, Map<String, String> parameters) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        rendering.render(definition, file(definition, name), mime, parameters, new ReportOutput() {
            public OutputStream getReportStream(String mimeType) {
                return output;
            }

            public void closeReportStream(OutputStream stream) {
            }
        }, call.base + "/rest/reports/" + definition + "/documents/" + name, null);
        return output.toByteArray();
    }

    /**
     * The rendering parameters of ?query=: rendering.NAME pairs (without the prefix) and alt.
     */
    private static Map<String, String> renderingParameters(Map<String, String> query) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (Map.Entry<String, String> pair : query.entrySet()) {
            String[] nameAndValue = (pair.getKey().equals("query") ? pair.getValue() : pair.getKey() + "=" + pair.getValue()).split("=", 2);
            String name = decode(nameAndValue[0]);
            String value = nameAndValue.length > 1 ? decode(nameAndValue[1]) : null;
            if (name.startsWith("rendering.")) {
                parameters.put(name.substring("rendering.".length()), value);
            } else if (name.equals("alt")) {
                parameters.put(name, value);
            }
        }
        return parameters;
    }

    /**
     * The bean and design a request body carries: an Atom entry or, for a definition or library,
     * its raw design (which then keeps the entry of the given item, if any).
     */
    private static Item parse(Call call, String kind, Item item) throws XmlException, IOException {
        Item sent = new Item();
        if (call.isAtom() || !(kind.equals("reports") || kind.equals("libraries"))) {
            sent.bean = bean(kind, EntryDocument.Factory.parse(new ByteArrayInputStream(call.body)).getEntry());
            sent.design = design(sent.bean);
        } else {
            if (kind.equals("libraries")) {
                LibraryDocument.Factory.parse(new ByteArrayInputStream(call.body));
            } else {
                ReportDocument.Factory.parse(new ByteArrayInputStream(call.body));
            }
            sent.bean = item != null ? item.bean : bean(kind, null);
            sent.design = call.body;
        }
        return sent;
    }

    private static AtomDocumentBean bean(String kind, EntryDocument.Entry entry) {
        if (kind.equals("reports")) {
            return new ReportDefinitionBean(entry);
        } else if (kind.equals("libraries")) {
            return new ReportLibraryBean(entry);
        } else if (kind.equals("documents")) {
            return new ReportDocumentBean(entry);
        }
        return new ReportExecutionBean(entry);
    }

    private static byte[] design(AtomDocumentBean bean) throws IOException {
        InputStream design = bean instanceof ReportDefinitionBean ? ((ReportDefinitionBean) bean).getRptdesign()
                : bean instanceof ReportLibraryBean ? ((ReportLibraryBean) bean).getRptlibrary() : null;
        return design == null ? null : design.readAllBytes();
    }

    /**
     * Stores the bean under the name (a design sent along replaces the stored one) with its id,
     * owner, update time and links set.
     *
     * @param path the member's path below rest/ and restSecure/
     */
    private Item put(Call call, Map<String, Item> items, String name, AtomDocumentBean bean, byte[] design, String path) {
        Item item = items.computeIfAbsent(name, n -> new Item());
        item.bean = bean;
        if (design != null) {
            item.design = design;
        }
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        bean.setId(name);
        bean.setUpdated(stamp);
        if (bean.getPublished() == 0) {
            bean.setPublished(stamp);
        }
        if (call.user != null) {
            bean.setOwner(call.user);
        }
        List<LinkBean> links = new ArrayList<LinkBean>();
        links.add(new LinkBean(call.base + "/rest/" + path, "self", ATOM));
        links.add(new LinkBean(call.base + "/restSecure/" + path, "edit", ATOM));
        if (item.design != null) {
            links.add(new LinkBean(call.base + "/rest/" + path, "alternate", "application/xml"));
        }
        bean.setSystemLinks(links.toArray(new LinkBean[0]), new String[] {"self", "edit", "alternate"});
        return item;
    }

    /**
     * @param name a name, or "last" for the newest item matching the raw category query
     */
    private static Item find(Map<String, Item> items, String name, String query, String path) {
        Item found = "last".equals(name) ? null : items.get(name);
        if ("last".equals(name)) {
            for (Item item : items.values()) {
                if (matches(query, item.bean) && (found == null || item.bean.getUpdated() > found.bean.getUpdated())) {
                    found = item;
                }
            }
        }
        if (found == null) {
            throw new Failure(404, new L10nServerStub("ReportingServerStub.notFound").arg(path));
        }
        return found;
    }

    /**
     * Whether the bean matches a raw category query as CategoryFilter.toUrlQueryString writes it:
     * items joined by +and+ or +or+, nested filters in parentheses, an item being {scheme}term,
     * {}term (no scheme) or term (any scheme), matched by term or label, or key=value, matched
     * against a document's report parameters. No query matches everything.
     */
    private static boolean matches(String query, AtomDocumentBean bean) {
        if (query == null || query.length() == 0) {
            return true;
        }
        List<String> items = new ArrayList<String>();
        boolean or = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && (query.startsWith("+and+", i) || query.startsWith("+or+", i))) {
                or = query.startsWith("+or+", i);
                items.add(query.substring(start, i));
                start = query.indexOf('+', i + 1) + 1;
                i = start - 1;
            }
        }
        items.add(query.substring(start));
        boolean result = !or;
        for (String item : items) {
            boolean match;
            if (item.startsWith("(")) {
                match = matches(item.substring(1, item.length() - 1), bean);
            } else if (item.indexOf('=') >= 0) {
                String[] keyAndValue = item.split("=", 2);
                match = bean instanceof ReportDocumentBean && decode(keyAndValue[1]).equals(
                        ((ReportDocumentBean) bean).getReportParametersAsMap().get(decode(keyAndValue[0]).replaceFirst("^report\\.", "")));
            } else {
                String term = decode(item);
                String scheme = null;
                if (term.startsWith("{") && term.indexOf('}') > 0) {
                    scheme = term.substring(1, term.indexOf('}'));
                    term = term.substring(term.indexOf('}') + 1);
                }
                match = false;
                for (CategoryBean category : bean.getCategories()) {
                    match |= (scheme == null || scheme.equals(category.getScheme() == null ? "" : category.getScheme()))
                            && (term.equals(category.getTerm()) || term.equals(category.getLabel()));
                }
            }
            result = or ? result || match : result && match;
        }
        return result;
    }

    /**
     * The feed of the items matching ?query=, paged by start-index (from 1) and max-results, with
     * the OpenSearch figures.
     */
    private byte[] feed(String kind, Collection<Item> items, Map<String, String> query, String self) throws IOException {
        List<AtomDocumentBean> found = new ArrayList<AtomDocumentBean>();
        for (Item item : items) {
            if (matches(query.get("query"), item.bean)) {
                found.add(withDesign(item));
            }
        }
        int start = Math.max(1, Integer.parseInt(query.getOrDefault("start-index", "1")));
        int max = Integer.parseInt(query.getOrDefault("max-results", Integer.toString(found.size())));
        List<AtomDocumentBean> page = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + max, found.size()));
        AtomCollectionBean feed;
        if (kind.equals("reports")) {
            feed = new ReportDefinitionsCollectionBean();
            ((ReportDefinitionsCollectionBean) feed).setReportDefinitions(page.toArray(new ReportDefinitionBean[0]));
        } else if (kind.equals("libraries")) {
            feed = new ReportLibrariesCollectionBean();
            ((ReportLibrariesCollectionBean) feed).setReportLibraries(page.toArray(new ReportLibraryBean[0]));
        } else if (kind.equals("documents")) {
            feed = new ReportDocumentsCollectionBean();
            ((ReportDocumentsCollectionBean) feed).setReportDocuments(page.toArray(new ReportDocumentBean[0]));
        } else {
            feed = new ReportExecutionsCollectionBean();
            ((ReportExecutionsCollectionBean) feed).setReportExecutions(page.toArray(new ReportExecutionBean[0]));
        }
        feed.setStartIndex(start);
        feed.setMaxResults(max);
        feed.setTotalResults(found.size());
        feed.setUpdated(Math.max(stamp, 1));
        feed.setLinks(new LinkBean[] {new LinkBean(self, "self", ATOM)});
        FeedDocument document = FeedDocument.Factory.newInstance();
        feed.toAtom(document);
        return save(document);
    }

    private static byte[] entry(Item item) throws IOException {
        EntryDocument document = EntryDocument.Factory.newInstance();
        withDesign(item).toAtom(document.addNewEntry());
        return save(document);
    }

    /**
     * The item's bean with a fresh stream of its design, which writing it to Atom reads.
     */
    private static AtomDocumentBean withDesign(Item item) {
        if (item.design != null && item.bean instanceof ReportDefinitionBean) {
            ((ReportDefinitionBean) item.bean).setRptdesign(new ByteArrayInputStream(item.design));
        } else if (item.design != null && item.bean instanceof ReportLibraryBean) {
            ((ReportLibraryBean) item.bean).setRptlibrary(new ByteArrayInputStream(item.design));
        }
        return item.bean;
    }

    private static byte[] serviceDocument(String base) throws IOException {
        ServiceDocument document = ServiceDocument.Factory.newInstance();
        WorkspaceDocument.Workspace workspace = document.addNewService().addNewWorkspace();
        workspace.addNewCollection().setHref(RestSchemasHelper.stringToAnySimpleType(base + "/rest/reports"));
        workspace.addNewCollection().setHref(RestSchemasHelper.stringToAnySimpleType(base + "/rest/libraries"));
        return save(document);
    }

    private static byte[] save(XmlObject document) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        document.save(output, new XmlOptions().setCharacterEncoding("UTF-8"));
        return output.toByteArray();
    }

    private static File folder() {
        return ((FileReportDocumentLoader) rendering.getLoader()).getDirectory();
    }

    private String file(String definition, String document) {
        return filePrefix + definition + "." + document;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * @return the server's user when the basic credentials are its own, otherwise null
     */
    private String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.equals(user + ":" + password) ? user : null;
    }

    private static void allow(Call call, boolean allowed) {
        if (!allowed) {
            throw new Failure(405, new L10nServerStub("ReportingServerStub.notAllowed").arg(call.method).arg(call.path));
        }
    }

    private static void send(Call call, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            call.exchange.getResponseHeaders().set("Content-Type", type);
        }
        call.exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        call.exchange.getResponseBody().write(body);
        logger.debug(new L10nServerStub("ReportingServerStub.request").arg(call.method).arg(call.exchange.getRequestURI()).arg(status));
    }

    /**
     * Answers a failure with a reporting exception document: 404 (document-not-found) for what is
     * not stored, 400 for a body or query that can't be read, 500 for any other error.
     */
    private static void fail(Call call, Exception e) {
        int status = e instanceof Failure ? ((Failure) e).status
                : e instanceof ReportingException && ReportingErrorCodes.DOCUMENT_NOT_FOUND.equals(((ReportingException) e).getCode()) ? 404
                : e instanceof XmlException || e instanceof IllegalArgumentException ? 400 : 500;
        QName code = e instanceof ReportingException && ((ReportingException) e).getCode() != null ? ((ReportingException) e).getCode()
                : status == 404 ? ReportingErrorCodes.DOCUMENT_NOT_FOUND
                : new QName(ReportingErrorCodes.DOCUMENT_NOT_FOUND.getNamespaceURI(), switch (status) {
                    case 400 -> "bad-request";
                    case 401 -> "unauthorized";
                    case 405 -> "method-not-allowed";
                    case 409 -> "conflict";
                    default -> "server-error";
                });
        if (status >= 500) {
            logger.error(new L10nServerStub("ReportingServerStub.failed").arg(call.method).arg(call.exchange.getRequestURI()), e);
        }
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        ExceptionDocument document = ExceptionDocument.Factory.newInstance();
        ExceptionDocument.Exception exception = document.addNewException();
        exception.setCode(code.toString());
        exception.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        exception.setStackTrace(stackTrace.toString());
        try {
            if (status == 401) {
                call.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"reporting\"");
            }
            send(call, status, "application/xml", save(document));
        } catch (IOException | RuntimeException sendFailure) {
            logger.debug(sendFailure);
        }
    }
}
