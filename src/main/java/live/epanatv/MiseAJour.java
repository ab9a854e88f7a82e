/*
 * Checks a remote JSON manifest for a newer release, offers it in a dialog, downloads and hashes
 * the APK on one background thread, and installs it through a PackageInstaller session whose
 * outcome arrives at the nested Resultat receiver. The host activity drives the cycle: reprendre
 * on resume starts or restarts the ten-minute check, suspendre cancels it, and liberer shuts down
 * the executor. The fenetreOuverte and enCours flags stop a second offer or download from starting
 * while one is under way. apkPret keeps a downloaded file while the user visits the
 * unknown-sources setting. refusee is static, so a declined version stays declined for every
 * instance in the process.
 */
package live.epanatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MiseAJour {

    /**
     * The manifest is read as one object per device type, and only the key TYPE is used.
     */
    private static final String API = BuildConfig.CHAINE + "/api/apps";
    private static final String TYPE = "tv";
    /**
     * 10 × 60 × 1000 = 600000 ms, i.e. ten minutes between checks.
     */
    private static final long INTERVALLE_MS = 10 * 60 * 1000L;

    /** Action de retour d'une session d'installation par paquet. */
    static final String ACTION_RESULTAT = "live.epanatv.MISE_A_JOUR_RESULTAT";

    private final Activity activite;
    /**
     * Schedules the periodic check and brings network results back to the UI thread, where dialogs
     * and flags are handled.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs manifest checks and downloads one after another, never in parallel.
     */
    private final ExecutorService reseau = Executors.newSingleThreadExecutor();

    /**
     * True while the offer dialog is shown. Set in proposer and cleared by each of its three
     * exits.
     */
    private boolean fenetreOuverte = false;
    /**
     * True from the start of a download until the success or failure callback posted to main
     * clears it.
     */
    private boolean enCours = false;
    /** APK téléchargé en attente d'installation : le réglage
     * « sources inconnues » n'a pas de retour, la reprise se fait au retour
     * dans l'application. */
    private File apkPret = null;
    /** Dernière version que l'utilisateur a refusée : ne plus la reproposer. */
    private static String refusee;

    /**
     * The same Runnable instance is needed so removeCallbacks can cancel the pending post.
     */
    private final Runnable verificationPeriodique = this::verifier;

    MiseAJour(Activity activite) {
        this.activite = activite;
    }

    void reprendre() {
        // Removing first keeps repeated resumes from stacking several pending checks.
        main.removeCallbacks(verificationPeriodique);
        if (apkPret != null && installationAutorisee()) {
            // The install path does not go through verifier, so the next check must be scheduled
            // here.
            main.postDelayed(verificationPeriodique, INTERVALLE_MS);
            installer(apkPret);
        } else {
            verifier();
        }
    }

    /**
     * Only cancels the timer: a request already on the network thread still runs, and proposer
     * then checks isFinishing.
     */
    void suspendre() {
        main.removeCallbacks(verificationPeriodique);
    }

    /**
     * Ends the network thread when the activity is destroyed; a running download finishes first.
     */
    void liberer() {
        reseau.shutdown();
    }

    private void verifier() {
        // prochaine vérification dans 10 minutes (y compris si cette fois-ci échoue)
        main.removeCallbacks(verificationPeriodique);
        main.postDelayed(verificationPeriodique, INTERVALLE_MS);
        // Returning after rescheduling keeps the cycle alive while a dialog or download blocks
        // this round.
        if (fenetreOuverte || enCours) return;

        reseau.execute(() -> {
            try {
                // no-cache : on veut le manifeste frais à chaque vérification.
                JSONObject manifeste = new JSONObject(lire(API)).optJSONObject(TYPE);
                // A manifest with no TYPE object offers nothing.
                if (manifeste == null) return;
                // A missing version gives "", which comparer reads as 0: "" against "1.2.3"
                // compares 0 with 1, so nothing is offered.
                String version = manifeste.optString("version", "");
                // ne proposer qu'une version plus récente et pas déjà refusée
                if (!(comparer(version, BuildConfig.VERSION_NAME) > 0)
                        || version.equals(refusee)) return;
                final String fichier = manifeste.optString("fichier");
                final String empreinte = manifeste.optString("sha256");
                // A missing size gives 0, and proposer then shows no size.
                final long taille = manifeste.optLong("taille");
                // Dialogs must be built on the main thread, hence the post.
                main.post(() -> proposer(version, fichier, empreinte, taille));
            } catch (Exception ignore) {
                // Pas de réseau ou manifeste illisible : on retentera au prochain réveil.
            }
        });
    }

    private void proposer(String version, String fichier, String empreinte, long taille) {
        // The flags are checked again because a dialog or download may have started between the
        // post and this run.
        if (activite.isFinishing() || fenetreOuverte || enCours) return;
        fenetreOuverte = true;
        // Example: 15728640 bytes / 1048576 = 15.0, shown as " (15,0 Mo)" with the French decimal
        // comma.
        String poids = taille > 0
                ? String.format(Locale.FRANCE, " (%.1f Mo)", taille / (1024.0 * 1024)) : "";
        new AlertDialog.Builder(activite, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Nouvelle version disponible")
                .setMessage("Tous-Pana TV " + version + " est disponible" + poids + ".\n"
                        + "Vous avez la version " + BuildConfig.VERSION_NAME
                        + ". Voulez-vous la mettre à jour maintenant ?")
                .setPositiveButton("Mettre à jour", (d, w) -> {
                    fenetreOuverte = false;
                    telecharger(version, fichier, empreinte);
                })
                .setNegativeButton("Plus tard", (d, w) -> {
                    // "Later" and cancelling both store the version, so verifier never re-offers
                    // it in this process, though a higher version still gets offered.
                    fenetreOuverte = false;
                    refusee = version;
                })
                .setOnCancelListener(d -> {
                    fenetreOuverte = false;
                    refusee = version;
                })
                .show();
    }

    /**
     * Sets enCours, shows a progress dialog that cannot be dismissed, downloads into the cache on
     * the network thread while hashing, then posts either installation or an error toast. Both
     * paths dismiss the dialog and clear enCours.
     */
    private void telecharger(String version, String fichier, String empreinte) {
        enCours = true;
        LinearLayout zone = new LinearLayout(activite);
        zone.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels for the screen density; the top padding is half of it.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20,
                activite.getResources().getDisplayMetrics());
        zone.setPadding(pad, pad / 2, pad, 0);
        // The horizontal style gives a determinate bar, here 0 to 100.
        ProgressBar barre = new ProgressBar(activite, null,
                android.R.attr.progressBarStyleHorizontal);
        barre.setMax(100);
        TextView statut = new TextView(activite);
        statut.setText("Téléchargement de la version " + version + "…");
        zone.addView(statut);
        zone.addView(barre);
        AlertDialog suivi = new AlertDialog.Builder(activite,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Mise à jour")
                .setView(zone)
                .setCancelable(false)
                .show();

        reseau.execute(() -> {
            InputStream flux = null;
            File destination = null;
            try {
                // dossier dédié dans le cache : un téléchargement coupé reprend du
                // début sans cumuler de fichiers partiels
                File dossier = new File(activite.getCacheDir(), "maj");
                destination = new File(dossier, "tous-pana-tv-" + version + ".apk");
                // Files from other versions are deleted, while a same-version file is kept and
                // then overwritten by FileOutputStream.
                dossier.mkdirs();
                for (File ancien : dossier.listFiles() == null
                        ? new File[0] : dossier.listFiles()) {
                    if (!ancien.equals(destination)) ancien.delete();
                }
                // Uri.encode keeps spaces or slashes in the manifest name inside one path segment.
                HttpURLConnection conn = connexion(BuildConfig.CHAINE + "/apps/"
                        + Uri.encode(fichier));
                // -1 when the server sends no length, in which case the bar stays at 0.
                long total = conn.getContentLength();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                flux = conn.getInputStream();
                try (OutputStream out = new FileOutputStream(destination)) {
                    byte[] tampon = new byte[65536];
                    long lu = 0;
                    int dernier = -1;
                    int n;
                    while ((n = flux.read(tampon)) > 0) {
                        out.write(tampon, 0, n);
                        md.update(tampon, 0, n);
                        lu += n;
                        // Example: total 20 MB and 5 MB read gives 25. A post happens only when
                        // the percentage changes, not once per 64 KB block.
                        int pct = total > 0 ? (int) (lu * 100 / total) : 0;
                        if (pct != dernier) {
                            dernier = pct;
                            main.post(() -> barre.setProgress(pct));
                        }
                    }
                }
                // Closed and nulled here so the catch block does not close it again.
                flux.close();
                flux = null;

                StringBuilder empreinteLue = new StringBuilder();
                for (byte b : md.digest()) {
                    // Two lowercase hex digits per byte give 64 characters, compared to the
                    // manifest value ignoring case.
                    empreinteLue.append(String.format("%02x", b));
                }
                // sha256 vide : pas de contrôle d'empreinte ; l'APK reste vérifié
                // par la signature Android au moment de l'installation.
                if (!empreinte.isEmpty()
                        && !empreinteLue.toString().equalsIgnoreCase(empreinte)) {
                    destination.delete();
                    throw new Exception("fichier altéré (empreinte différente)");
                }
                // A final copy is needed because destination is reassigned and so cannot be
                // captured by the lambda.
                final File fichierFinal = destination;
                main.post(() -> {
                    suivi.dismiss();
                    enCours = false;
                    installer(fichierFinal);
                });
            } catch (Exception e) {
                // HTTP errors, timeouts and hash mismatches all end here. The partial file is
                // removed and the exception message is shown; since the version was not refused,
                // the next periodic check offers it again.
                try { if (flux != null) flux.close(); } catch (IOException ignore) {}
                if (destination != null) destination.delete();
                main.post(() -> {
                    suivi.dismiss();
                    enCours = false;
                    Toast.makeText(activite,
                            "Mise à jour impossible : " + e.getMessage()
                                    + ". Nouvel essai plus tard.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Below Android 8.0 (API 26) no per-app check is made. From then on, the app must hold the
     * install-unknown-apps permission.
     */
    private boolean installationAutorisee() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activite.getPackageManager().canRequestPackageInstalls();
    }

    private void installer(File apk) {
        if (!installationAutorisee()) {
            // Kept until reprendre finds the permission granted or the user presses Cancel.
            apkPret = apk;
            new AlertDialog.Builder(activite,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Autorisation nécessaire")
                    .setMessage("Pour installer la mise à jour, autorisez "
                            + "Tous-Pana TV à installer des applications, "
                            + "puis revenez : l'installation reprendra toute seule.")
                    .setPositiveButton("Ouvrir le réglage", (d, w) -> {
                        try {
                            // The settings screen is opened for this package only. The catch
                            // covers devices where no activity handles that action.
                            activite.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activite.getPackageName())));
                        } catch (Exception e) {
                            Toast.makeText(activite,
                                    "Réglage introuvable : autorisez l'installation depuis "
                                            + "les paramètres de l'appareil.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Annuler", (d, w) -> apkPret = null)
                    .show();
            return;
        }
        // Cleared before installing so a later reprendre does not install the same file again.
        apkPret = null;
        try {
            PackageInstaller installeur = activite.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // une mise à jour vise forcément notre propre paquet
            params.setAppPackageName(activite.getPackageName());
            // The session id is also the PendingIntent request code, giving each session its own
            // PendingIntent.
            int idSession = installeur.createSession(params);
            try (PackageInstaller.Session session = installeur.openSession(idSession)) {
                try (InputStream entree = new FileInputStream(apk);
                     OutputStream sortie = session.openWrite("tous-pana", 0, apk.length())) {
                    byte[] tampon = new byte[65536];
                    int n;
                    while ((n = entree.read(tampon)) > 0) sortie.write(tampon, 0, n);
                    // fsync forces the written bytes to storage before commit.
                    session.fsync(sortie);
                }
                Intent retour = new Intent(activite, Resultat.class)
                        .setAction(ACTION_RESULTAT);
                int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android 12 (API 31), every PendingIntent must declare its mutability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // mutable : l'installeur doit pouvoir y ajouter le statut
                    drapeaux |= PendingIntent.FLAG_MUTABLE;
                }
                // le résultat revient en diffusion à Resultat
                session.commit(PendingIntent.getBroadcast(activite,
                        idSession, retour, drapeaux).getIntentSender());
            }
        } catch (Exception e) {
            // Reached when session creation, copying or commit fails. apkPret is already null, so
            // only a new offer will retry.
            Toast.makeText(activite, "Installation impossible : " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Reçoit le résultat de la session d'installation : lance la confirmation
     * demandée à l'utilisateur, ou signale l'échec. */
    public static class Resultat extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status is treated as failure.
            int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // The installer asks for user confirmation and supplies the activity intent to start.
            // NEW_TASK is needed because a receiver context is not an activity.
            if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null) {
                    context.startActivity(confirmation.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (statut != PackageInstaller.STATUS_SUCCESS) {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Toast.makeText(context, "Mise à jour non installée"
                        + (message != null ? " : " + message : ""), Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Comparaison simple de versions pointées (1.1.2 < 1.1.10). */
    static int comparer(String a, String b) {
        // Splits on dots and compares numerically segment by segment, with missing segments
        // counting as 0. "1.2" against "1.2.0" gives 0, and "1.1.2" against "1.1.10" compares 2
        // with 10, giving -1.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xa = i < x.length ? entier(x[i]) : 0;
            int ya = i < y.length ? entier(y[i]) : 0;
            if (xa != ya) return Integer.compare(xa, ya);
        }
        return 0;
    }

    private static int entier(String morceau) {
        // Only the leading digits count: "3-beta2" becomes 3. "rc", an empty part or an
        // overflowing number gives 0.
        try { return Integer.parseInt(morceau.replaceAll("\\D.*", "")); }
        catch (Exception e) { return 0; }
    }

    /**
     * getResponseCode sends the request. Any status other than 200 disconnects and throws "HTTP
     * <code>", which becomes the download toast text. Connect waits up to 15 s and each read up to
     * 30 s.
     */
    private static HttpURLConnection connexion(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", "EPanaTV/" + BuildConfig.VERSION_NAME
                + " (Android TV)");
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + conn.getResponseCode());
        }
        return conn;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. Only the manifest is fetched this
     * way.
     */
    private static String lire(String url) throws Exception {
        try (InputStream flux = connexion(url).getInputStream()) {
            ByteArrayOutputStream bufout = new ByteArrayOutputStream();
            byte[] tampon = new byte[8192];
            int n;
            while ((n = flux.read(tampon)) > 0) bufout.write(tampon, 0, n);
            return bufout.toString(StandardCharsets.UTF_8.name());
        }
    }
}
