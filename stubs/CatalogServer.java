/*
 * Builds sample data into the data folder and serves it over HTTPS from one handler. start first
 * runs makeSamples, which turns each C block of SAMPLES into a PNG icon, a <ref>.zip holding
 * package.xml and JPEG pictures, and a catalogs.xml entry. It then gets the server key through
 * keyStore, which generates the keystore with keytool when the file is missing.
 * trustStubCertificate reads the same keystore for the client side. handle merges query and form
 * parameters into one map, dispatches the fixed routes, and serves any other path as a file inside
 * the data folder or answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.*;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Stand-in for the app's catalog server (official catalogs, icons, news, uploads, cloud catalogs,
 * sharing) and for its licence server (activation), which always refuses. HTTPS on 127.0.0.1:8443
 * with a self-signed "localhost" certificate made by keytool into target/stub-keystore.p12.
 *
 *   Run:   java stubs/CatalogServer.java [dataDir]          (default dataDir: target/stub-data)
 *   Tests: HttpsServer s = CatalogServer.start(dir); CatalogServer.trustStubCertificate(); ... s.stop(0);
 *
 * String resources the app uses (folder_catalog = "collection", folder_catalog_icons = "icons",
 * catalogsFilename = "catalogs.xml", packageXMLFilename = "package.xml", warnNewsInformationXml = "news.xml"):
 *   catalogsUrl                      = https://localhost:8443/catalogs/   (ends in "/": ExcelCatalogImport adds none; "//" is folded)
 *   warnNewsInformationUrl           = https://localhost:8443/news/
 *   publicLocation                   = https://localhost:8443/public
 *   export_mbc_foldername            = https://localhost:8443/public/collection/
 *   export_logi_collector_foldername = https://localhost:8443/public/collection/
 *   url_uploads                      = https://localhost:8443/upload   (archives; "?rep=avatar"; publishing: "?rep=catalog")
 *   url_add_catalog                  = https://localhost:8443/catalog/add
 *   url_remove_catalog               = https://localhost:8443/catalog/remove
 *   url_get_cloud_catalog_date       = https://localhost:8443/cloud/date  (?email=&product=&prefix=)
 *   shareUrl                         = https://localhost:8443/share
 *   checkWebCollectionUrl            = https://localhost:8443/shared
 *   prefix_uploads = export_logi_collector_prefix_filename = "upload_"  (the LOGI Collector import reads the uploaded archive)
 *   urlSendActivationCodeByEmail     = https://localhost:8443/activation/send
 *   urlValidateActivationCode        = https://localhost:8443/activation/validate  (?email=&code=&software=; both answer "KO")
 *   urlHelp_fr / urlHelp_en          = https://localhost:8443/help/index.html?lang=fr / ?lang=en
 *   urlHelpImportExportLOGICollector = https://localhost:8443/help/index.html?lang=
 *   web_site / web_mbc / web_logicollector = https://localhost:8443/help/index.html
 *
 * Data folder: catalogs/collection/ (catalogs.xml, official packages <ref>.zip, published .xls/.zip),
 * catalogs/icons/, news/news.xml, help/index.html, public/collection/ (archives, avatar/),
 * shared/collection/<email>/ (shared collections). Every other path is served from the folder.
 */
public final class CatalogServer {

    public static final String PRODUCT = "collection", LIST = "catalogs.xml", ICONS = "icons", PASSWORD = "stubpass";
    public static final File KEYSTORE = new File("target/stub-keystore.p12");

    // C|id|name|reference|description|language|type|version|price|updateDate|param 01 name|params 05 to 07 names|price unit
    // S|reference|name     O|reference|name|description|param 01|number of pictures[|params 05 to 07]
    // Params 05 to 07 are PRICE parameters: the counter types 1 to 3 take their names (prix_type1..3).
    static final String SAMPLES = """
            C|1|Timbres de France|STA|Quelques timbres français|fr|free|1|0|2024-03-01|Année|Neuf|Oblitéré|Sur lettre|€
            S|STA_1|Saisons
            O|STA001|Printemps|Timbre vert|1960|2|1,50|0,80|3
            O|STA002|Été|Timbre jaune|1961|1
            O|STA003|Automne|Timbre orange|1962|1|2|1|4
            S|STA_2|Monuments
            O|STA004|Tour Eiffel|Timbre bleu|1950|1
            O|STA005|Arc de triomphe|Timbre rouge|1955|1
            C|2|World coins|COI|A few coins of the world|en|free|1|0|2024-03-01|Year|Uncirculated|Circulated|Proof|€
            S|COI_1|Europe
            O|COI001|Euro|One euro coin|1999|1|1,20|1|15
            O|COI002|Pound|One pound coin|1983|1
            S|COI_2|Asia
            O|COI003|Yen|One yen coin|1955|1
            C|3|Minerals|MIN|Common minerals|en|premium|1|4.99|2024-03-01|Origin|Rough|Polished|Cut|€
            S|MIN_1|Quartz
            O|MIN001|Amethyst|Purple quartz|Brazil|1
            O|MIN002|Rock crystal|Clear quartz|Alps|1
            """;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/stub-data");
        start(dir);
        System.out.println("Catalog server stand-in on https://localhost:8443/ serving " + dir.getAbsolutePath());
    }

    /** Makes the certificate and sample data when missing, and serves dataDir on 127.0.0.1:8443. */
    public static HttpsServer start(File dataDir) throws Exception {
        File data = dataDir.getAbsoluteFile();
        makeSamples(data);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> handle(data, exchange));
        // one thread per exchange, as a real server: a client that connects and never sends its
        // request (ExcelCatalogImport when the file is already there) must not hold up the others
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    /** Makes this JVM's HTTPS (HttpsURLConnection, SSLSocketFactory.getDefault()) trust the stand-in's certificate. */
    public static void trustStubCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    static synchronized KeyStore keyStore() throws Exception {
        if (!KEYSTORE.exists()) {
            KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD.toCharArray()); }
        return ks;
    }

    // ---------------------------------------------------------------- requests

    static void handle(File data, HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery(),
                    type.startsWith("application/x-www-form-urlencoded") ? new String(body, StandardCharsets.UTF_8) : null);
            String product = base(q.getOrDefault("product", q.getOrDefault("collection", PRODUCT)));
            switch (path) {
                case "/upload" -> reply(ex, 200, upload(data, product, base(q.getOrDefault("rep", "")), type, body));
                case "/catalog/add" -> reply(ex, 200, addCatalog(data, product, q));
                case "/catalog/remove" -> reply(ex, 200, removeCatalog(data, product, q.get("name"), q.get("user_email")));
                case "/cloud/date" -> {
                    File f = new File(data, "public/" + product + "/" + base(q.getOrDefault("prefix", "") + q.get("email")) + ".xml");
                    reply(ex, 200, f.isFile() ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())) : "");
                }
                case "/share" -> reply(ex, 200, share(data, product, base(q.getOrDefault("xml_file", "")), q.get("email")));
                case "/shared" -> reply(ex, 200, sharedObjects(data, product, q.getOrDefault("email", "")));
                case "/activation/send", "/activation/validate" -> reply(ex, 200, "KO"); // the licence server never accepts
                default -> {
                    File f = new File(data, path).getCanonicalFile();
                    if (!f.getPath().startsWith(data.getCanonicalPath()) || !f.isFile()) { reply(ex, 404, "Not found"); return; }
                    ex.getResponseHeaders().set("Content-Type",
                            Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(f.getName()), "application/octet-stream"));
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                }
            }
        } catch (Exception e) {
            System.err.println("CatalogServer: " + ex.getRequestURI() + ": " + e);
            try { reply(ex, 500, String.valueOf(e)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    static Map<String, String> params(String... parts) {
        Map<String, String> m = new HashMap<>();
        for (String part : parts)
            if (part != null)
                for (String kv : part.split("&"))
                    if (!kv.isEmpty()) {
                        int i = kv.indexOf('=');
                        m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                                i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                    }
        return m;
    }

    /** Last part of a path, so that no name sent by a client leaves its folder. */
    static String base(String name) {
        String s = String.valueOf(name);
        return s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1).replace("..", "");
    }

    /** Stores the multipart field "uploadedfile": archives (unpacked too), avatar/ or the published catalogs. */
    static String upload(File data, String product, String rep, String type, byte[] body) throws IOException {
        if (!type.contains("boundary=")) return "ERROR";
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indexes match
        for (int p = text.indexOf(boundary); p >= 0; p = text.indexOf(boundary, p + boundary.length())) {
            int start = text.indexOf("\r\n\r\n", p), end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
            String head = start < 0 ? "" : text.substring(p, start);
            if (end < 0 || !head.contains("name=\"uploadedfile\"") || !head.contains("filename=\"")) continue;
            String name = base(head.substring(head.indexOf("filename=\"") + 10, head.indexOf('"', head.indexOf("filename=\"") + 10)));
            File dir = new File(data, rep.equals("catalog") ? "catalogs/" + product
                    : rep.isEmpty() ? "public/" + product : "public/" + product + "/" + rep);
            dir.mkdirs();
            File file = new File(dir, name);
            Files.write(file.toPath(), Arrays.copyOfRange(body, start + 4, end));
            if (rep.isEmpty() && name.endsWith(".zip")) unzip(file, dir); // the cloud restore reads the XML inside
            return "OK";
        }
        return "ERROR";
    }

    static String addCatalog(File data, String product, Map<String, String> q) throws Exception {
        String excel = base(q.getOrDefault("excel_filename", "")), name = q.getOrDefault("name", ""), email = q.getOrDefault("user_email", "");
        if (name.isEmpty() || !excel.endsWith(".xls") || !new File(data, "catalogs/" + product + "/" + excel).isFile()) return "ERROR";
        File listFile = new File(data, "catalogs/" + product + "/" + LIST);
        Document list = read(listFile);
        removeEntries(list, name, email);
        Map<String, String> f = new LinkedHashMap<>();
        f.put("id", "cloud:" + email + ":" + name);
        f.put("name", name);
        f.put("reference", "mbc_cloud"); // the value the app's code tests for a published catalog
        f.put("description", q.getOrDefault("description", ""));
        f.put("iconFilename", q.getOrDefault("icon", ""));
        f.put("nbObjects", q.getOrDefault("nb_object", "0"));
        f.put("nbPictures", q.getOrDefault("nb_picture", "0"));
        f.put("packageFilename", excel.substring(0, excel.length() - 4));
        f.put("version", q.getOrDefault("date", ""));
        f.put("packageSize", q.getOrDefault("package_file_size_kbytes", "0"));
        f.put("language", "");
        f.put("updateDate", q.getOrDefault("date", ""));
        f.put("price", "0");
        f.put("folder", product);
        f.put("type", "cloud");
        f.put("email", email);
        addEntry(list, f);
        write(list, listFile);
        return "OK";
    }

    static String removeCatalog(File data, String product, String name, String email) throws Exception {
        File listFile = new File(data, "catalogs/" + product + "/" + LIST);
        Document list = read(listFile);
        List<String> removed = removeEntries(list, name, email);
        for (String base : removed)
            for (String ext : new String[]{".xls", ".zip"}) new File(data, "catalogs/" + product + "/" + base(base) + ext).delete();
        write(list, listFile);
        return removed.isEmpty() ? "ERROR" : "OK";
    }

    /** Removes the published entries of this name and owner; returns their package file names. */
    static List<String> removeEntries(Document list, String name, String email) {
        List<String> removed = new ArrayList<>();
        NodeList entries = list.getDocumentElement().getElementsByTagName("catalog");
        for (int i = entries.getLength() - 1; i >= 0; i--) {
            Element e = (Element) entries.item(i);
            if (text(e, "reference").equals("mbc_cloud") && text(e, "name").equals(name) && text(e, "email").equals(email)) {
                removed.add(text(e, "packageFilename"));
                e.getParentNode().removeChild(e);
            }
        }
        return removed;
    }

    /** Unzips the user's uploaded collection into shared/<product>/<email>/. */
    static String share(File data, String product, String xmlFile, String email) throws IOException {
        File zip = new File(data, "public/" + product + "/" + xmlFile.replaceAll("\\.xml$", "") + ".zip");
        if (email == null || email.isEmpty() || !zip.isFile()) return "ERROR";
        File dir = new File(data, "shared/" + product + "/" + base(email));
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        unzip(zip, dir);
        return "OK";
    }

    /** The to-buy, to-sell and to-exchange objects of the other users' shared collections. */
    static String sharedObjects(File data, String product, String email) throws Exception {
        String[] modes = {"TO_BUY", "TO_SOLD", "TO_EXCHANGE"};
        Map<String, TreeMap<String, TreeMap<String, List<String[]>>>> found = new LinkedHashMap<>();
        for (String mode : modes) found.put(mode, new TreeMap<>());
        File[] users = new File(data, "shared/" + product).listFiles(File::isDirectory);
        for (File user : users == null ? new File[0] : users) {
            if (user.getName().equals(base(email))) continue;
            File[] files = user.listFiles((d, n) -> n.endsWith(".xml"));
            for (File file : files == null ? new File[0] : files) {
                Element root = read(file).getDocumentElement();
                String owner = text(root, "EMAIL").isEmpty() ? user.getName() : text(root, "EMAIL"), pseudo = text(root, "PSEUDO");
                if (owner.equals(email)) continue;
                NodeList objects = root.getElementsByTagName("OBJECT");
                for (int i = 0; i < objects.getLength(); i++) {
                    Element o = (Element) objects.item(i);
                    for (String mode : modes) {
                        int count = 0;
                        for (int t = 1; t <= 4; t++) try { count += Integer.parseInt(text(o, mode + "_T" + t)); } catch (NumberFormatException ignored) { }
                        if (count > 0)
                            found.get(mode).computeIfAbsent(text(o, "CATALOG_REF"), k -> new TreeMap<>())
                                    .computeIfAbsent(text(o, "SUBLEVEL_REF"), k -> new ArrayList<>())
                                    .add(new String[]{text(o, "OBJECT_NAME"), owner, pseudo});
                    }
                }
            }
        }
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = out.createElement("CATALOGS");
        out.appendChild(root);
        for (String mode : modes) {
            Element m = child(root, mode, null);
            found.get(mode).forEach((catalog, sublevels) -> {
                Element c = child(m, "CATALOG", null);
                child(c, "CATALOG_REFERENCE", catalog);
                sublevels.forEach((sublevel, rows) -> {
                    Element s = child(c, "SUBLEVEL", null);
                    child(s, "SUBLEVEL_REFERENCE", sublevel);
                    Set<String> names = new LinkedHashSet<>();
                    Map<String, String> owners = new LinkedHashMap<>();
                    for (String[] r : rows) { names.add(r[0]); owners.put(r[1], r[2]); }
                    child(s, "OBJECT", String.join(",   ", names));
                    owners.forEach((mail, name) -> {
                        Element who = child(s, "WHO", null);
                        child(who, "OBJECT", name);
                        child(who, "EMAIL", mail);
                    });
                });
            });
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        transformer(out).transform(new DOMSource(out), new StreamResult(bytes));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- XML and files

    static Document read(File f) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", d, XPathConstants.NODESET);
        for (int i = 0; i < blanks.getLength(); i++) blanks.item(i).getParentNode().removeChild(blanks.item(i));
        return d;
    }

    static void write(Document d, File f) throws Exception {
        transformer(d).transform(new DOMSource(d), new StreamResult(f));
    }

    static Transformer transformer(Document d) throws Exception {
        d.setXmlStandalone(true);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        return t;
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static Element child(Element parent, String tag, String text) {
        Element e = parent.getOwnerDocument().createElement(tag);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static void addEntry(Document list, Map<String, String> fields) {
        Element c = child(list.getDocumentElement(), "catalog", null);
        fields.forEach((k, v) -> child(c, k, v));
    }

    static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath())) continue;
                if (e.isDirectory()) f.mkdirs();
                else {
                    f.getParentFile().mkdirs();
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sample data

    static void makeSamples(File data) throws Exception {
        new File(data, "catalogs/" + PRODUCT).mkdirs();
        new File(data, "catalogs/" + ICONS).mkdirs();
        new File(data, "news").mkdirs();
        new File(data, "help").mkdirs();
        Document list = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        list.appendChild(list.createElement("catalogs"));
        List<String[]> lines = new ArrayList<>();
        for (String line : (SAMPLES + "C").split("\n")) {
            String[] l = line.trim().split("\\|");
            if (l[0].equals("C") && !lines.isEmpty()) { addEntry(list, makeCatalog(data, lines)); lines.clear(); }
            lines.add(l);
        }
        File listFile = new File(data, "catalogs/" + PRODUCT + "/" + LIST);
        if (!listFile.exists()) write(list, listFile); // kept between starts: it holds the published catalogs
        Files.writeString(new File(data, "news/news.xml").toPath(), """
                <?xml version="1.0" encoding="utf-8"?>
                <news>
                  <warn><id>1</id><description>Deux nouveaux catalogues sont disponibles.</description><description_en>Two new catalogs are available.</description_en></warn>
                </news>
                """);
        Files.writeString(new File(data, "help/index.html").toPath(), """
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>Help</title></head>
                <body><h1>Aide / Help</h1><p>Choisissez un catalogue, puis comptez vos objets. / Pick a catalog, then count your objects.</p></body></html>
                """);
    }

    /** Writes catalogs/icons/catalog_<ref>.png and catalogs/collection/<ref>.zip; returns the list entry. */
    static Map<String, String> makeCatalog(File data, List<String[]> lines) throws IOException {
        String[] c = lines.get(0);
        String ref = c[3], name = c[2], icon = "catalog_" + ref + ".png";
        ImageIO.write(image(ref, 64), "png", new File(data, "catalogs/" + ICONS + "/" + icon));
        StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<MBC>\n<CATALOG>\n");
        el(x, "CATALOG_REF", ref); el(x, "CATALOG_NAME", name); el(x, "CATALOG_ICON_FILENAME", icon); el(x, "CATALOG_IS_CATALOG_PERSO", "");
        for (String k : new String[]{"NAME", "UNIT", "TYPE", "SHOW"})
            for (int i = 1; i <= 10; i++) {
                boolean price = i >= 5 && i <= 7;
                el(x, String.format("CATALOG_PARAM_%02d_%s", i, k), switch (k) {
                    case "NAME" -> i == 1 ? c[10] : price ? c[i + 6] : "";
                    case "UNIT" -> price ? c[14] : "";
                    case "TYPE" -> price ? "PRICE" : "";
                    default -> i == 1 ? "YES" : "";
                });
            }
        for (String k : new String[]{"", "_COLLECTION", "_TO_BUY", "_TO_SOLD", "_TO_EXCHANGE"}) el(x, "CATALOG_NOTE" + k, "");
        x.append("</CATALOG>\n<SUBLEVELS>\n");
        StringBuilder o = new StringBuilder("<OBJECTS>\n");
        Map<String, byte[]> files = new LinkedHashMap<>(); // zip entries in order: folders before their pictures
        files.put(ref + "/", null);
        int objects = 0, pictures = 0;
        String sub = "", subName = "";
        for (int i = 1; i < lines.size(); i++) {
            String[] l = lines.get(i);
            if (l[0].equals("S")) {
                sub = l[1]; subName = l[2];
                int n = 0, p = 0;
                for (int j = i + 1; j < lines.size() && lines.get(j)[0].equals("O"); j++) { n++; p += Integer.parseInt(lines.get(j)[5]); }
                files.put(ref + "/" + sub + "/", null);
                x.append("<SUBLEVEL>\n");
                el(x, "SUBLEVEL_REF", sub); el(x, "SUBLEVEL_IS_SUBLEVEL_PERSO", ""); el(x, "SUBLEVEL_CATALOG_REF", ref);
                el(x, "SUBLEVEL_CATALOG_NAME", name); el(x, "SUBLEVEL_NAME", subName); el(x, "SUBLEVEL_ICON_FILENAME", icon);
                el(x, "SUBLEVEL_NB_OBJECT", n); el(x, "SUBLEVEL_NB_PICTURE", p);
                x.append("</SUBLEVEL>\n");
                continue;
            }
            int nbPictures = Integer.parseInt(l[5]);
            objects++;
            pictures += nbPictures;
            o.append("<OBJECT>\n");
            el(o, "OBJ_REF", l[1]); el(o, "OBJ_IS_OBJECT_PERSO", ""); el(o, "OBJ_SUBLEVEL_REF", sub); el(o, "OBJ_SUBLEVEL_NAME", subName);
            el(o, "OBJ_CATALOG_REF", ref); el(o, "OBJ_CATALOG_NAME", name); el(o, "OBJ_NAME", l[2]);
            for (int k = 1; k <= nbPictures; k++) {
                String picture = l[1] + (k == 1 ? "" : "_" + k) + ".jpg";
                el(o, "OBJ_PICTURE_FILENAME" + (k == 1 ? "" : "_" + k), picture);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                ImageIO.write(image(picture, 120), "jpg", jpg);
                files.put(ref + "/" + sub + "/" + picture, jpg.toByteArray());
            }
            el(o, "OBJ_DESC", l[3]);
            for (int k = 1; k <= 10; k++) el(o, String.format("OBJ_PARAM_%02d", k), k == 1 ? l[4] : k >= 5 && k <= 7 && l.length > 6 ? l[k + 1] : "");
            for (String m : new String[]{"COLLECTION", "TO_BUY", "TO_SOLD", "TO_EXCHANGE"})
                for (int t = 1; t <= 4; t++) el(o, m + "_T" + t, "0");
            for (String k : new String[]{"CATALOG", "COLLECTION", "TO_BUY", "TO_SOLD", "TO_EXCHANGE"}) el(o, "OBJECT_NOTE_" + k, "");
            for (String k : new String[]{"COLLECTION", "TO_BUY", "TO_SOLD"}) el(o, k + "_PRICE", "");
            el(o, "OBJECT_FAVORITE", "");
            o.append("</OBJECT>\n");
        }
        x.append("</SUBLEVELS>\n").append(o).append("</OBJECTS>\n</MBC>\n");
        File zip = new File(data, "catalogs/" + PRODUCT + "/" + ref + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("package.xml"));
            out.write(x.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                if (f.getValue() != null) out.write(f.getValue());
            }
        }
        Map<String, String> entry = new LinkedHashMap<>();
        String[] keys = {"id", "name", "reference", "description", "iconFilename", "nbObjects", "nbPictures", "packageFilename",
                "version", "packageSize", "language", "updateDate", "price", "folder", "type"};
        String[] values = {c[1], name, ref, c[4], icon, String.valueOf(objects), String.valueOf(pictures), zip.getName(),
                c[7], String.valueOf(zip.length() / 1000), c[5], c[9], c[8], PRODUCT, c[6]};
        for (int i = 0; i < keys.length; i++) entry.put(keys[i], values[i]);
        return entry;
    }

    static void el(StringBuilder b, String tag, Object value) {
        b.append('<').append(tag).append("><![CDATA[").append(value).append("]]></").append(tag).append(">\n");
    }

    /** A plain square of one colour picked from the seed. */
    static BufferedImage image(String seed, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return img;
    }
}
