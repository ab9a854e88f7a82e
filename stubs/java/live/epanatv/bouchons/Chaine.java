/*
 * Serves the stream, the state API and the app files from a single HTTPS server that is created
 * once per process. The server is reached only through demarrer, which on every call also swaps
 * the data folder and clears both flags. Every request goes through repondre, which checks panne
 * before it routes on the path. The donnees, panne and fin fields are volatile because the
 * caller's thread writes them while the server's daemon pool threads read them, and each request
 * reads them at that moment.
 */
package live.epanatv.bouchons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bouchon (stand-in) du serveur de la chaîne, https://chaine.example, sur 127.0.0.1:443 : le
 * réglage -Djdk.net.hosts.file=stubs/hosts y envoie ce nom, et son certificat (target/chaine.p12,
 * fait par outillage/android.sh) est celui que -Djavax.net.ssl.trustStore fait approuver.
 * Il sert, à partir du dossier de données qu'on lui donne (stubs/donnees pour le lanceur) :
 * /live.m3u8 et /segment-N.ts, un direct HLS qui répète un segment audio enregistré ;
 * /api/etat, calculé de la grille du jour (grille.json : heure GMT « HHhMM », nom, titre,
 * rubrique, pays, type) et de l'horloge, avec les titres de titres.json ;
 * /api/apps, une entrée « tv » pour l'APK le plus récent du dossier apps/, et /apps/&lt;fichier&gt;.
 * Il sait tomber en panne (503 partout) ou terminer le flux (#EXT-X-ENDLIST) à la demande.
 */
public final class Chaine {

    private static final long SEGMENT_MS = 2048;
    private static Chaine instance;

    private volatile Path donnees;
    private volatile boolean panne, fin;

    /** Démarre le serveur une fois par processus ; chaque appel remet ses données et l'état. */
    public static synchronized Chaine demarrer(Path donnees) throws Exception {
        if (instance == null) instance = new Chaine();
        instance.donnees = donnees;
        instance.panne = false;
        instance.fin = false;
        return instance;
    }

    private Chaine() throws Exception {
        char[] mdp = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (FileInputStream f = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            cles.load(f, mdp);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, mdp);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chaine");
            t.setDaemon(true);
            return t;
        }));
        serveur.createContext("/", this::repondre);
        serveur.start();
    }

    /** Panne : toutes les requêtes reçoivent 503 tant qu'elle dure. */
    public void panne(boolean oui) { panne = oui; }

    /** Fin : la liste de lecture se ferme, le lecteur atteint la fin du flux. */
    public void fin(boolean oui) { fin = oui; }

    private void repondre(HttpExchange x) throws IOException {
        String chemin = x.getRequestURI().getPath();
        try {
            if (panne) envoyer(x, 503, "text/plain", "Service indisponible".getBytes(StandardCharsets.UTF_8));
            else if (chemin.equals("/live.m3u8"))
                envoyer(x, 200, "application/vnd.apple.mpegurl", direct().getBytes(StandardCharsets.UTF_8));
            else if (chemin.matches("/segment-\\d+\\.ts"))
                envoyer(x, 200, "video/mp2t", Files.readAllBytes(donnees.resolve("segment.ts")));
            else if (chemin.equals("/api/etat"))
                envoyer(x, 200, "application/json", etat().toString().getBytes(StandardCharsets.UTF_8));
            else if (chemin.equals("/api/apps"))
                envoyer(x, 200, "application/json", apps().toString().getBytes(StandardCharsets.UTF_8));
            else if (chemin.startsWith("/apps/")) {
                Path apk = donnees.resolve("apps").resolve(
                        URLDecoder.decode(chemin.substring(6), StandardCharsets.UTF_8));
                if (Files.isRegularFile(apk)) envoyer(x, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(apk));
                else envoyer(x, 404, "text/plain", new byte[0]);
            } else envoyer(x, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            envoyer(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void envoyer(HttpExchange x, int code, String type, byte[] corps) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, corps.length == 0 ? -1 : corps.length);
        try (OutputStream out = x.getResponseBody()) { out.write(corps); }
    }

    /** Fenêtre glissante de six segments, numérotés par l'horloge ; chacun est une discontinuité. */
    private String direct() {
        long dernier = System.currentTimeMillis() / SEGMENT_MS, premier = dernier - 5;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(premier).append('\n')
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(premier).append('\n');
        for (long n = premier; n <= dernier; n++) {
            if (n > premier) m3u8.append("#EXT-X-DISCONTINUITY\n");
            m3u8.append("#EXTINF:2.048,\nsegment-").append(n).append(".ts\n");
        }
        if (fin) m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString();
    }

    /** L'émission à l'antenne et la grille du jour (debut en ms, aujourd'hui en GMT). */
    private JSONObject etat() throws Exception {
        long maintenant = System.currentTimeMillis();
        long minuit = maintenant - maintenant % 86_400_000L;
        JSONArray donnee = new JSONArray(Files.readString(donnees.resolve("grille.json")));
        JSONArray grille = new JSONArray();
        JSONObject enCours = null;
        for (int i = 0; i < donnee.length(); i++) {
            JSONObject e = donnee.getJSONObject(i);
            String[] hm = e.getString("heure").split("h");
            long debut = minuit + Long.parseLong(hm[0]) * 3_600_000L + Long.parseLong(hm[1]) * 60_000L;
            grille.put(new JSONObject().put("debut", debut).put("heure", e.getString("heure"))
                    .put("nom", e.getString("nom")));
            if (debut <= maintenant) enCours = new JSONObject().put("titre", e.optString("titre"))
                    .put("rubrique", e.optString("rubrique")).put("pays", e.optString("pays"))
                    .put("type", e.optString("type"));
        }
        JSONObject etat = new JSONObject().put("grille", grille);
        if (enCours != null) etat.put("enCours", enCours);
        Path titres = donnees.resolve("titres.json");
        if (Files.exists(titres)) etat.put("titres", new JSONArray(Files.readString(titres)));
        return etat;
    }

    /** Entrée « tv » pour l'APK dont le nom porte la version la plus récente ; aucun APK, aucune entrée. */
    private JSONObject apps() throws Exception {
        JSONObject apps = new JSONObject();
        Path dossier = donnees.resolve("apps");
        if (!Files.isDirectory(dossier)) return apps;
        Path neuf = null;
        try (Stream<Path> fichiers = Files.list(dossier)) {
            for (Path p : (Iterable<Path>) fichiers::iterator) {
                if (version(p) != null && (neuf == null || plusRecente(version(p), version(neuf)))) neuf = p;
            }
        }
        if (neuf == null) return apps;
        byte[] octets = Files.readAllBytes(neuf);
        StringBuilder empreinte = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(octets))
            empreinte.append(String.format("%02x", b));
        return apps.put("tv", new JSONObject().put("version", version(neuf))
                .put("fichier", neuf.getFileName().toString()).put("sha256", empreinte)
                .put("taille", octets.length));
    }

    /** « tous-pana-tv-1.3.0.apk » donne « 1.3.0 », « tous-pana-tv-1.3.0-beta2.apk » « 1.3.0-beta2 ». */
    private static String version(Path apk) {
        String nom = apk.getFileName().toString();
        String forme = ".*?-(\\d+(\\.\\d+)*(-\\w+)?)\\.apk";
        return nom.matches(forme) ? nom.replaceAll(forme, "$1") : null;
    }

    private static boolean plusRecente(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? Long.parseLong(x[i].replaceAll("\\D.*", "")) : 0,
                    v = i < y.length ? Long.parseLong(y[i].replaceAll("\\D.*", "")) : 0;
            if (u != v) return u > v;
        }
        return false;
    }
}
