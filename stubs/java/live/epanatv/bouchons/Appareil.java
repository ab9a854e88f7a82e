package live.epanatv.bouchons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import live.epanatv.BuildConfig;
import live.epanatv.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Bouchon (stand-in) de l'appareil Android autour de l'application, sous Robolectric : l'écran de la
 * saveur (téléviseur 1080p ou téléphone en portrait), un décodeur AAC (ShadowMediaCodec, qui rend
 * du silence), le lanceur qui démarre l'activité de l'intent MAIN du manifeste, le temps qui passe,
 * la rotation que l'application demande, les touches, les appuis, l'installateur de paquets, et la
 * lecture de l'écran (textes et PNG). Sert à la commande de démarrage et aux tests.
 */
public final class Appareil {

    private static final String DECODEUR = "bouchon.aac.decodeur";

    private static Activity active;
    private static Canvas toile;

    private Appareil() {}

    /** Démarre l'application comme le lanceur : l'activité de l'intent MAIN/LAUNCHER du paquet. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> lancer() throws Exception {
        RuntimeEnvironment.setQualifiers(BuildConfig.IS_TV
                ? "w960dp-h540dp-land-television-xhdpi" : "w360dp-h780dp-port-xhdpi");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODEUR)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        // Une unité AAC donne 1024 échantillons de silence, en 16 bits mono.
        ShadowMediaCodec.addDecoder(DECODEUR, new ShadowMediaCodec.CodecConfig(8192, 2048, (entree, sortie) -> {
            if (!entree.hasRemaining()) return;
            entree.position(entree.limit());
            sortie.put(ByteBuffer.allocate(2048));
        }));
        // Le clignotement sans fin de la pastille EN DIRECT ferait courir l'horloge sans arrêt.
        ShadowChoreographer.setPaused(true);
        // Robolectric donne chaque vsync au premier chorégraphe créé : celui de l'écran passe
        // avant celui que le lecteur crée sur son propre fil.
        Choreographer.getInstance();
        // Un appareil neuf n'autorise pas encore l'application à installer des paquets.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> appli = Robolectric.buildActivity(
                (Class<MainActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        active = appli.get();
        toile = new Canvas(Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888));
        attendre(100);
        return appli;
    }

    /** Laisse passer le temps, au rythme réel : l'horloge de Robolectric suit, le réseau travaille. */
    public static void attendre(long ms) throws InterruptedException {
        long debut = System.nanoTime(), passe = 0;
        while (passe < ms) {
            Thread.sleep(Math.min(20, ms - passe));
            long reel = Math.min(ms, (System.nanoTime() - debut) / 1_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(reel - passe));
            passe = reel;
            dessiner();
        }
    }

    /** L'écran dessine une image : les défilements animés avancent comme sur l'appareil. */
    public static void dessiner() {
        if (active != null && !active.isDestroyed()) active.getWindow().getDecorView().draw(toile);
    }

    /** Le téléphone tourne comme l'application le demande ; tenu droit, il revient en portrait. */
    public static void suivreOrientation(ActivityController<MainActivity> appli) {
        if (BuildConfig.IS_TV) return;
        int demande = appli.get().getRequestedOrientation();
        boolean paysage = demande == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || demande == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        boolean estPaysage = appli.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (paysage == estPaysage) return;
        RuntimeEnvironment.setQualifiers(paysage ? "+land" : "+port");
        appli.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Une touche de la télécommande, appuyée puis relâchée ; maintenue, elle se répète. */
    public static void touche(Activity a, int code, boolean maintenue) {
        View fenetre = a.getWindow().getDecorView();
        KeyEvent bas = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
        fenetre.dispatchKeyEvent(bas);
        for (int i = 1; maintenue && i <= 5; i++) fenetre.dispatchKeyEvent(KeyEvent.changeTimeRepeat(bas, i * 50L, i));
        fenetre.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
    }

    /** Appui sur la vue qui montre ce texte (ou cette description), dans la fenêtre du dessus ; « video » : la vidéo. */
    public static boolean appuyer(Activity a, String texte) throws InterruptedException {
        View v = chercher(dessus(a), texte);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        boolean fait = v != null && v.performClick();
        attendre(50);
        return fait;
    }

    private static View chercher(View v, String texte) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ("video".equals(texte) ? v instanceof PlayerView
                : (v instanceof TextView && texte.contentEquals(((TextView) v).getText()))
                        || texte.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View trouvee = chercher(((ViewGroup) v).getChildAt(i), texte);
            if (trouvee != null) return trouvee;
        }
        return null;
    }

    /** La fenêtre du dessus : le dialogue ouvert, sinon l'activité. */
    private static View dessus(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Les textes que l'écran montre (vues visibles et non effacées), dialogue ouvert compris. */
    public static List<String> textes(Activity a) {
        List<String> vus = new ArrayList<>();
        lire(a.getWindow().getDecorView(), vus);
        if (dessus(a) != a.getWindow().getDecorView()) lire(dessus(a), vus);
        return vus;
    }

    private static void lire(View v, List<String> vus) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() < 0.05f) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) vus.add(((TextView) v).getText().toString());
        else if (v instanceof ImageView && v.getContentDescription() != null) vus.add("[" + v.getContentDescription() + "]");
        else if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate()) vus.add("(chargement)");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) lire(((ViewGroup) v).getChildAt(i), vus);
    }

    /** Dessine l'écran, dialogue ouvert par-dessus, dans un PNG. */
    public static void ecran(Activity a, File png) throws Exception {
        View fond = a.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(fond.getWidth(), fond.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas dessin = new Canvas(image);
        fond.draw(dessin);
        View haut = dessus(a);
        if (haut != fond) {
            haut.measure(View.MeasureSpec.makeMeasureSpec(fond.getWidth() * 4 / 5, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(fond.getHeight(), View.MeasureSpec.AT_MOST));
            haut.layout(0, 0, haut.getMeasuredWidth(), haut.getMeasuredHeight());
            dessin.translate((fond.getWidth() - haut.getWidth()) / 2f, (fond.getHeight() - haut.getHeight()) / 2f);
            haut.draw(dessin);
        }
        try (FileOutputStream sortie = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
    }

    /**
     * Le haut-parleur : il joue le son écrit au rythme de l'horloge de l'appareil, et non dès qu'il
     * le reçoit comme ShadowAudioTrack, pour que le lecteur consomme le direct en temps réel.
     */
    @Implements(AudioTrack.class)
    public static class HautParleur extends ShadowAudioTrack {
        @RealObject private AudioTrack piste;
        private long depart = -1, joueAuDepart;

        @Override @Implementation
        protected int getPlaybackHeadPosition() {
            int ecrits = super.getPlaybackHeadPosition();
            if (depart < 0) return 0;
            return (int) Math.min(ecrits, joueAuDepart + (SystemClock.uptimeMillis() - depart) * piste.getSampleRate() / 1000);
        }

        @Override @Implementation
        protected void play() {
            joueAuDepart = getPlaybackHeadPosition();
            depart = SystemClock.uptimeMillis();
            super.play();
        }

        @Override @Implementation
        protected void flush() {
            super.flush();
            joueAuDepart = 0;
            if (depart >= 0) depart = SystemClock.uptimeMillis();
        }
    }

    /**
     * L'installateur du système : une session validée attend sa réponse (resultatInstallation),
     * au lieu de la réponse sans statut que Robolectric envoie tout de suite.
     */
    @Implements(PackageInstaller.Session.class)
    public static class Installateur extends ShadowPackageInstaller.ShadowSession {
        /** Ce que l'application a écrit dans la session, et où elle attend le résultat. */
        public final ByteArrayOutputStream octets = new ByteArrayOutputStream();
        public IntentSender retour;

        @Implementation
        protected OutputStream openWrite(String nom, long debut, long longueur) {
            return octets;
        }

        @Implementation
        protected void commit(IntentSender retour) {
            this.retour = retour;
        }
    }

    /** L'installateur du système rend le résultat de la dernière session au récepteur que l'application a donné. */
    public static void resultatInstallation(int statut, Intent confirmation) throws Exception {
        PackageInstaller installeur = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        int id = installeur.getAllSessions().get(installeur.getAllSessions().size() - 1).getSessionId();
        Installateur session = Shadow.extract(installeur.openSession(id));
        Intent etat = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, statut)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, statut == PackageInstaller.STATUS_SUCCESS ? null : "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        if (confirmation != null) etat.putExtra(Intent.EXTRA_INTENT, confirmation);
        session.retour.sendIntent(RuntimeEnvironment.getApplication(), 0, etat, null, null);
        attendre(100);
    }
}
