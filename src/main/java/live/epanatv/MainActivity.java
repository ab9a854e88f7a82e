/*
 * Plays one live HLS stream and shows what is on air now and next, with the schedule refreshed as
 * JSON every 20 seconds. onCreate first builds a shared video frame, then picks a layout from a
 * build flag, then creates the player. The phone layout has a header, a 16:9 player with a mute
 * and full-screen bar, a scrolling body with schedule and headlines, and a tab bar. The TV layout
 * is full-screen video with a fading bottom banner. Player errors and stream end go through
 * reconnecter, which posts relance with growing delays, and the lifecycle methods start and cancel
 * both that loop and the info loop through one main-thread Handler.
 */
package live.epanatv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Tous-Pana TV — lecteur du direct HLS avec bandeau d'informations.
 */
public class MainActivity extends Activity {

    /**
     * Stream and status addresses are both built from the same build-config base, so one build
     * value points the app at a server.
     */
    private static final String FLUX  = BuildConfig.CHAINE + "/live.m3u8";
    private static final String ETAT  = BuildConfig.CHAINE + "/api/etat";
    /**
     * User-Agent sent both by the player's HTTP data source and by the status request in
     * rafraichirInfos.
     */
    private static final String AGENT = "EPanaTV/" + BuildConfig.VERSION_NAME + " (Android TV)";

    /**
     * Palette shared by both layouts, passed to views and GradientDrawables as ARGB ints.
     */
    private static final int COR_FOND = 0xFF070D1F, COR_CARTE = 0xFF101A33,
                             COR_CARTE2 = 0xFF1A2540, COR_FILET = 0xFF1C2742,
                             COR_OR = 0xFFE8A91C, COR_ROUGE = 0xFFC8102E,
                             COR_TEXTE = 0xFFEEF1F7, COR_DOUX = 0xFF9FB0CF,
                             COR_DISCRET = 0xFF7F8CA8;

    /**
     * Every delayed task (reconnect, info refresh, auto-hide of controls and banner) is posted
     * here, so removeCallbacks on this handler is how each one is cancelled or restarted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs status fetches one after another, off the UI thread; onDestroy
     * shuts it down with shutdownNow.
     */
    private final ExecutorService reseau = Executors.newSingleThreadExecutor();
    /**
     * Its reprendre, suspendre and liberer are driven from onResume, onStop and onDestroy
     * respectively.
     */
    private final MiseAJour miseAJour = new MiseAJour(this);

    private PlayerView vue;
    private ProgressBar chargement;
    /**
     * Reconnect notice, shown from the second consecutive failure onward and hidden again once
     * playback reaches READY or the user restarts it.
     */
    private TextView messageReseau;
    /**
     * Black frame holding video, spinner and reconnect notice; each layout builder adds it into
     * its own root.
     */
    private FrameLayout cadreVideo;

    // UI partagée — mobile et TV, mise à jour par afficher().
    private TextView maintenantRubrique, maintenantTitre, heureDebut, ensuite;
    /**
     * Gold fill and remaining track of the progress bar; afficher splits their layout weights to
     * show how far the current slot has run.
     */
    private View progression, reste;

    // UI mobile
    private LinearLayout colonne;
    /**
     * Phone-only views: they stay null in the TV layout, and afficher and appliquerOrientation
     * test some of them for null to tell the layouts apart.
     */
    private ScrollView defilement;
    private LinearLayout navigation;
    private LinearLayout commandes, piste;
    private ImageView boutonSon;
    private View sectionProgramme, sectionTitres, sectionChaine, filetOr;
    private LinearLayout entete, rubanProgramme, listeTitres;

    // UI Android TV : bandeau superposé
    private LinearLayout bandeauTv;
    /**
     * Fades the TV banner out over 400 ms without removing it; posted by montrerBandeau and run
     * directly by BACK.
     */
    private final Runnable cacherBandeau = () -> {
        if (bandeauTv != null)
            bandeauTv.animate().alpha(0f).setDuration(400L);
    };

    private ExoPlayer lecteur;
    /**
     * Consecutive reconnect attempts since playback last reached READY; drives the backoff in
     * reconnecter.
     */
    private int essais = 0;
    /**
     * Set when the user pauses with a media key; relance checks it so a paused stream is not
     * restarted by the reconnect loop.
     */
    private boolean pauseVolontaire = false;
    /**
     * True between onStart and onStop; relance and the info loop only act or reschedule while it
     * is set.
     */
    private boolean enMarche = false;
    /**
     * Mute state, applied as player volume rather than as a pause.
     */
    private boolean muet = false;
    private long dernierRetour = 0L;

    /**
     * Reconnect step: jumps to the live edge and re-prepares, because after an error or ENDED the
     * player must be prepared again before it plays. It does nothing once the activity is stopped
     * or the user has paused.
     */
    private final Runnable relance = () -> {
        if (lecteur != null && enMarche && !pauseVolontaire) {
            lecteur.seekToDefaultPosition();
            lecteur.prepare();
            lecteur.setPlayWhenReady(true);
        }
    };
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the pending refresh.
     */
    private final Runnable boucleInfos = this::rafraichirInfos;
    /**
     * Fades the phone control bar out, then makes it INVISIBLE so its buttons stop taking taps;
     * the null check covers the TV layout.
     */
    private final Runnable cacherCommandes = () -> {
        if (commandes == null) return;
        commandes.animate().alpha(0f).setDuration(300L)
                 .withEndAction(() -> commandes.setVisibility(View.INVISIBLE));
    };

    /**
     * The video frame is built before the layout because both builders add cadreVideo into their
     * root; the player comes last since its listener and setPlayer use views created here.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setStatusBarColor(COR_FOND);
        getWindow().setNavigationBarColor(COR_FOND);

        vue = new PlayerView(this);
        // No built-in controls: the phone bar and the remote keys handle all interaction.
        vue.setUseController(false);
        vue.setShutterBackgroundColor(0xFF000000);
        vue.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Keeps the last frame on screen while the player is stopped and re-prepared during
        // reconnection, instead of going black.
        vue.setKeepContentOnPlayerReset(true);

        chargement = new ProgressBar(this);
        chargement.setIndeterminateTintList(ColorStateList.valueOf(COR_OR));
        cadreVideo = new FrameLayout(this);
        cadreVideo.setBackgroundColor(0xFF000000);
        cadreVideo.addView(vue, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cadreVideo.addView(chargement,
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));

        messageReseau = texte(20, 0xFFFFFFFF, false);
        messageReseau.setText("Reconnexion au direct…");
        messageReseau.setVisibility(View.GONE);
        FrameLayout.LayoutParams lm =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        // Pushes the notice below the centred spinner so the two do not overlap.
        lm.topMargin = dp(70);
        cadreVideo.addView(messageReseau, lm);

        // The build-time flag picks one layout for the whole run; the other layout's fields stay
        // null.
        if (BuildConfig.IS_TV) construireTv(); else construireMobile();
        creerLecteur();
    }

    // --------------------------------------------------------------- téléphone

    private void construireMobile() {
        // Column order: header, gold rule, 16:9 video, divider, scrolling body, tab bar; the
        // scroll view takes the leftover height through weight 1.
        colonne = new LinearLayout(this);
        colonne.setOrientation(LinearLayout.VERTICAL);
        colonne.setBackgroundColor(COR_FOND);

        // En-tête : logo + titre + badge EN DIRECT
        entete = new LinearLayout(this);
        entete.setGravity(Gravity.CENTER_VERTICAL);
        entete.setPadding(dp(14), dp(10), dp(14), dp(10));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        plaque(logo, dp(10));
        entete.addView(logo, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42)));
        LinearLayout bloc = new LinearLayout(this);
        bloc.setOrientation(LinearLayout.VERTICAL);
        bloc.setPadding(dp(10), 0, dp(8), 0);
        TextView mobTitre = texte(17, COR_TEXTE, true);
        mobTitre.setText("Tous-Pana TV");
        uneLigne(mobTitre);
        TextView mobSousTitre = texte(12, COR_DOUX, false);
        mobSousTitre.setText("L'info panafricaine 24h/24");
        uneLigne(mobSousTitre);
        bloc.addView(mobTitre);
        bloc.addView(mobSousTitre);
        // Zero width with weight 1 lets the title block take the space between logo and live
        // badge, ellipsizing when it runs out.
        entete.addView(bloc, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        entete.addView(pastilleDirect(13));
        colonne.addView(entete);

        filetOr = new View(this);
        filetOr.setBackgroundColor(COR_OR);
        colonne.addView(filetOr, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        // Lecteur 16/9 + minibarre (couper le son, plein écran)
        commandes = new LinearLayout(this);
        commandes.setGravity(Gravity.CENTER_VERTICAL);
        commandes.setPadding(dp(12), dp(6), dp(6), dp(6));
        // Semi-transparent bar laid over the bottom of the video.
        commandes.setBackgroundColor(Color.argb(150, 7, 13, 31));
        View point = rond(COR_ROUGE, 8);
        commandes.addView(point, new LinearLayout.LayoutParams(dp(8), dp(8)));
        TextView libelleLive = texte(12, 0xFFFFFFFF, true);
        libelleLive.setText("  Direct");
        commandes.addView(libelleLive, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        boutonSon = icone(R.drawable.ic_son, 0xFFFFFFFF, 22);
        boutonSon.setContentDescription("Couper le son");
        // Each tap on mute also restarts the four-second auto-hide countdown.
        boutonSon.setOnClickListener(v -> { basculerSon(); montrerCommandes(); });
        commandes.addView(boutonSon, new LinearLayout.LayoutParams(dp(40), dp(36)));
        ImageView plein = icone(R.drawable.ic_plein_ecran, 0xFFFFFFFF, 22);
        plein.setContentDescription("Plein écran");
        // Forces sensor landscape; onConfigurationChanged then switches to full-screen video, and
        // BACK in landscape frees the orientation again.
        plein.setOnClickListener(v ->
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        commandes.addView(plein, new LinearLayout.LayoutParams(dp(40), dp(36)));
        cadreVideo.addView(commandes,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // Height fixed to 16:9 of the screen width in portrait; appliquerOrientation swaps it for
        // MATCH_PARENT in landscape.
        colonne.addView(cadreVideo, new LinearLayout.LayoutParams(MATCH_PARENT, hauteur169()));

        // Corps scrollable
        LinearLayout corps = new LinearLayout(this);
        corps.setOrientation(LinearLayout.VERTICAL);
        corps.setPadding(0, dp(14), 0, dp(20));

        // Carte « Maintenant » avec progression
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setPadding(dp(14), 0, dp(14), 0);
        maintenantRubrique = texte(12, COR_OR, true);
        maintenantRubrique.setLetterSpacing(0.04f);
        maintenantRubrique.setText("Maintenant");
        maintenantTitre = texte(18, COR_TEXTE, true);
        maintenantTitre.setText("Tous-Pana TV");
        maintenantTitre.setPadding(0, dp(4), 0, dp(10));
        maintenantTitre.setLineSpacing(0, 1.1f);
        carte.addView(maintenantRubrique);
        carte.addView(maintenantTitre);
        // Creates the bar and stores piste, progression and reste in fields that afficher later
        // updates.
        carte.addView(barreProgression(4));
        LinearLayout ligne = new LinearLayout(this);
        ligne.setPadding(0, dp(6), 0, 0);
        heureDebut = texte(12, COR_DOUX, false);
        ensuite = texte(12, COR_DOUX, false);
        ensuite.setGravity(Gravity.END);
        uneLigne(ensuite);
        ligne.addView(heureDebut, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ligne.addView(ensuite, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        carte.addView(ligne);
        corps.addView(carte);

        // Programme du jour (ruban horizontal)
        sectionProgramme = titreSection("Programme du jour", null);
        corps.addView(sectionProgramme);
        HorizontalScrollView defilementRuban = new HorizontalScrollView(this);
        defilementRuban.setHorizontalScrollBarEnabled(false);
        rubanProgramme = new LinearLayout(this);
        rubanProgramme.setPadding(dp(14), 0, dp(6), 0);
        defilementRuban.addView(rubanProgramme);
        corps.addView(defilementRuban);

        // À la une
        sectionTitres = titreSection("À la une", null);
        corps.addView(sectionTitres);
        listeTitres = new LinearLayout(this);
        listeTitres.setOrientation(LinearLayout.VERTICAL);
        listeTitres.setPadding(dp(14), 0, dp(14), 0);
        TextView attente = texte(14, COR_DOUX, false);
        attente.setText("Chargement…");
        // Placeholder stays until a status response carries a titres array, which makes afficher
        // clear and refill the list.
        listeTitres.addView(attente);
        corps.addView(listeTitres);

        // À propos
        sectionChaine = titreSection("La chaîne", null);
        corps.addView(sectionChaine);
        TextView propos = texte(13, COR_DOUX, false);
        propos.setLineSpacing(0, 1.3f);
        propos.setPadding(dp(14), 0, dp(14), 0);
        propos.setText(
            "Tous-Pana TV, l'information panafricaine 24 heures sur 24 : " +
            "journaux à heure fixe, météo et programmes en continu.\n\n" +
            "Les journaux sont rédigés et présentés par intelligence artificielle " +
            "(texte, voix, habillage) à partir de dépêches de médias identifiés, cités à l'écran.\n\n" +
            "https://chaine.example\nConfidentialité : https://chaine.example/confidentialite"
        );
        // Turns the web addresses in the text into tappable links in the gold link colour.
        Linkify.addLinks(propos, Linkify.WEB_URLS);
        propos.setLinkTextColor(COR_OR);
        corps.addView(propos);

        // Contact
        corps.addView(titreSection("Nous contacter", null));
        TextView contact = texte(13, COR_DOUX, false);
        contact.setLineSpacing(0, 1.3f);
        contact.setPadding(dp(14), 0, dp(14), dp(18));
        contact.setText(
            "Une question, une erreur à signaler ? Écrivez à la rédaction :\n" +
            "redaction@chaine.example\n\n" +
            "Contact et éditeur : https://chaine.example/contact\n" +
            "Principes de rédaction : https://chaine.example/principes-de-redaction\n" +
            "Éditeur : Jean Dupont"
        );
        // Both web addresses and e-mail addresses become tappable here.
        Linkify.addLinks(contact, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        contact.setLinkTextColor(COR_OR);
        corps.addView(contact);

        defilement = new ScrollView(this);
        defilement.setVerticalScrollBarEnabled(false);
        defilement.addView(corps);
        // Zero height with weight 1: the scroll view fills whatever header, video and tab bar
        // leave.
        colonne.addView(defilement,
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Barre de navigation basse
        navigation = new LinearLayout(this);
        navigation.setBackgroundColor(COR_FOND);
        navigation.setPadding(0, dp(6), 0, dp(6));
        View trait = new View(this);
        trait.setBackgroundColor(COR_FILET);
        // One-pixel divider between the body and the tab bar.
        colonne.addView(trait, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        // Tabs are indexed in the order they are added, from Direct at 0 to Chaîne at 3; each
        // scrolls to the top of its section header inside the scrolled body.
        ajouterOnglet(R.drawable.ic_direct, "Direct",
                () -> defilement.smoothScrollTo(0, 0));
        ajouterOnglet(R.drawable.ic_programme, "Programme",
                () -> defilement.smoothScrollTo(0, sectionProgramme.getTop()));
        ajouterOnglet(R.drawable.ic_titres, "Titres",
                () -> defilement.smoothScrollTo(0, sectionTitres.getTop()));
        ajouterOnglet(R.drawable.ic_chaine, "Chaîne",
                () -> defilement.smoothScrollTo(0, sectionChaine.getTop()));
        // Highlights Direct at start; afterwards only tab taps change the highlight, while
        // scrolling by hand does not.
        selectionnerOnglet(0);
        colonne.addView(navigation);


        setContentView(colonne);
        // En paysage, aucune marge ; sinon marges des barres système et de l'encoche.
        colonne.setOnApplyWindowInsetsListener((v, insets) -> {
            // Orientation is read when insets are applied, so appliquerOrientation calls
            // requestApplyInsets after each change to rerun this listener.
            int o = getResources().getConfiguration().orientation;
            if (o == Configuration.ORIENTATION_LANDSCAPE) {
                v.setPadding(0, 0, 0, 0);
                return insets;
            }
            int top = 0, bottom = 0;
            // API 30 and later read system bars plus display cutout from the typed insets; older
            // releases fall back to the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                top = i.top; bottom = i.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Only top and bottom are padded, so the column clears the status and navigation bars
            // and keeps its full width.
            v.setPadding(0, top, 0, bottom);
            return insets;
        });
        // Tapping the video toggles the control bar; an alpha above one half counts as shown,
        // since the bar fades rather than being removed.
        vue.setOnClickListener(v -> {
            if (commandes.getAlpha() > 0.5f) cacherCommandes.run(); else montrerCommandes();
        });
        // Shows the bar once, then applies the current orientation in case the activity starts in
        // landscape.
        montrerCommandes();
        appliquerOrientation(getResources().getConfiguration());
    }

    // ----------------------------------------------------------------- TV

    private void construireTv() {
        // Video fills the screen and the banner overlays its bottom edge; the banner starts
        // visible for 10 seconds and then fades.
        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(0xFF000000);
        racine.addView(cadreVideo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        bandeauTv = new LinearLayout(this);
        bandeauTv.setOrientation(LinearLayout.VERTICAL);
        bandeauTv.setBackgroundColor(COR_FOND);
        View or = new View(this);
        or.setBackgroundColor(COR_OR);
        bandeauTv.addView(or, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        LinearLayout grand = new LinearLayout(this);
        grand.setOrientation(LinearLayout.VERTICAL);
        grand.setPadding(dp(40), dp(16), dp(40), dp(22));
        LinearLayout barreEmission = new LinearLayout(this);
        barreEmission.setGravity(Gravity.CENTER_VERTICAL);
        barreEmission.addView(pastilleDirect(15));
        maintenantRubrique = texte(16, COR_OR, true);
        maintenantRubrique.setPadding(dp(14), 0, 0, 0);
        maintenantRubrique.setText("Maintenant");
        barreEmission.addView(maintenantRubrique);
        grand.addView(barreEmission);
        maintenantTitre = texte(26, COR_TEXTE, true);
        maintenantTitre.setText("Tous-Pana TV");
        maintenantTitre.setPadding(0, dp(8), 0, dp(12));
        uneLigne(maintenantTitre);
        grand.addView(maintenantTitre);
        LinearLayout horaires = new LinearLayout(this);
        horaires.setGravity(Gravity.CENTER_VERTICAL);
        heureDebut = texte(15, COR_DOUX, false);
        heureDebut.setPadding(0, 0, dp(14), 0);
        horaires.addView(heureDebut);
        // Zero width with weight 1 gives the bar all the width between the start time and the
        // next-up label.
        horaires.addView(barreProgression(5), new LinearLayout.LayoutParams(0, dp(5), 1));
        ensuite = texte(15, COR_DOUX, false);
        ensuite.setPadding(dp(16), 0, 0, 0);
        uneLigne(ensuite);
        horaires.addView(ensuite);
        grand.addView(horaires);
        bandeauTv.addView(grand);
        racine.addView(bandeauTv,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(racine);
        // Immersive full screen from the start, since the TV layout has no portrait mode.
        cacherBarres();
        montrerBandeau(10_000);
    }

    // --------------------------------------------------------------- lecture

    private void creerLecteur() {
        // HTTP source for playlist and segments: 15 s connect and 20 s read timeouts, and
        // redirects that switch between http and https are not followed.
        DefaultHttpDataSource.Factory fabriqueHttp = new DefaultHttpDataSource.Factory()
                .setUserAgent(AGENT).setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(false);
        // Keeps at least 20 s and at most 60 s buffered, starts playback after 2.5 s and resumes
        // after 5 s following a rebuffer.
        DefaultLoadControl charge = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(20_000, 60_000, 2_500, 5_000)
                // Tampon arrière de 10 s.
                .setBackBuffer(10_000, false)
                .build();
        // Débit initial estimé à 600 kbit/s.
        DefaultBandwidthMeter.Builder mesureDebit = new DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(600_000);
        lecteur = new ExoPlayer.Builder(this)
                .setLoadControl(charge)
                .setBandwidthMeter(mesureDebit.build())
                .setTrackSelector(new DefaultTrackSelector(this))
                .build();
        // The second argument true lets the player manage audio focus for media playback.
        lecteur.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Chunkless preparation lets the HLS source prepare from playlist information without
        // first downloading a segment, when the playlist declares enough.
        lecteur.setMediaSource(new HlsMediaSource.Factory(fabriqueHttp)
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(Uri.parse(FLUX))));
        lecteur.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int etat) {
                // Spinner visible while buffering or idle, hidden when ready or ended.
                chargement.setVisibility((etat == Player.STATE_BUFFERING ||
                        etat == Player.STATE_IDLE) ? View.VISIBLE : View.GONE);
                // Reaching READY counts as a successful connection: the backoff resets and the
                // notice is hidden.
                if (etat == Player.STATE_READY) { essais = 0;
                    messageReseau.setVisibility(View.GONE); }
                // A live stream reporting ENDED is handled like a failure and reconnected.
                if (etat == Player.STATE_ENDED) reconnecter();
            }
            @Override public void onPlayerError(PlaybackException e) { reconnecter(); }
            @Override public void onIsPlayingChanged(boolean lecture) {
                // The screen is kept on only while video actually plays, so pauses and outages let
                // the device sleep.
                if (lecture) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        vue.setPlayer(lecteur);
        // Play-when-ready is set before prepare so playback starts as soon as enough is buffered.
        lecteur.setPlayWhenReady(true);
        lecteur.prepare();
    }

    /**
     * Schedules one relance with exponential backoff. The first failure waits 300 ms; later ones
     * wait 1000 × 2^min(essais, 4) ms, capped at 15 s. With essais 1, 2, 3 before the increment
     * the waits are 2 s, 4 s and 8 s; from 4 on, 16 s is capped to 15 s. essais goes back to 0
     * only on READY or a user-started play.
     */
    private void reconnecter() {
        if (lecteur == null) return;
        chargement.setVisibility(View.VISIBLE);
        long dur = Math.min(15_000L, 1000L * (1L << Math.min(essais, 4)));
        essais++;
        if (essais >= 2) messageReseau.setVisibility(View.VISIBLE);
        // Removing first keeps at most one pending relance, so an error and an ENDED event close
        // together do not stack restarts.
        main.removeCallbacks(relance);
        main.postDelayed(relance, essais == 1 ? 300L : dur);
    }

    /**
     * Mute sets player volume to 0 instead of pausing, so the live stream keeps advancing; icon
     * and accessibility label follow the new state. Only the phone layout calls this, as boutonSon
     * exists only there.
     */
    private void basculerSon() {
        muet = !muet;
        if (lecteur != null) lecteur.setVolume(muet ? 0f : 1f);
        boutonSon.setImageResource(muet ? R.drawable.ic_muet : R.drawable.ic_son);
        boutonSon.setContentDescription(muet ? "Rétablir le son" : "Couper le son");
    }

    // ----------------------------------------------------------- infos (API)

    private void rafraichirInfos() {
        // Submits one status fetch to the worker thread and, back on the UI thread, re-posts
        // itself 20 s later while the activity runs; the next run is timed from this call, not
        // from the end of the fetch.
        reseau.execute(() -> {
            try {
                // A plain GET with its own timeouts and the app's User-Agent.
                HttpURLConnection c = (HttpURLConnection) new URL(ETAT).openConnection();
                c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
                c.setRequestProperty("User-Agent", AGENT);
                try (InputStream in = c.getInputStream()) {
                    // The whole body is read into memory before parsing; a read returning zero or
                    // less ends the loop.
                    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) sortie.write(b, 0, n);
                    // Decoded as UTF-8 and parsed as one JSON object; a parse or network failure
                    // lands in the catch and the current display is kept.
                    JSONObject etat = new JSONObject(new String(sortie.toByteArray(),
                            StandardCharsets.UTF_8));
                    // Views may only be touched on the UI thread, so the parsed state is handed
                    // back through the main handler.
                    main.post(() -> afficher(etat));
                } finally { c.disconnect(); }
            } catch (Exception ignore) { /* on garde l'affichage précédent */ }
        });
        // Removing first prevents a second refresh chain when onStart calls this while a run is
        // still queued.
        main.removeCallbacks(boucleInfos);
        if (enMarche) main.postDelayed(boucleInfos, 20_000L);
    }

    /**
     * Fills the now/next views from the status JSON: enCours gives title and section, grille gives
     * the current and next slot and the progress, and titres rebuilds the headline list. Missing
     * keys fall back to empty strings, and missing arrays leave the previous content in place.
     */
    private void afficher(JSONObject etat) {
        JSONObject en = etat.optJSONObject("enCours");
        String titre   = en != null ? en.optString("titre", "") : "";
        String rubrique= en != null ? en.optString("rubrique", "") : "";
        String pays    = en != null ? en.optString("pays", "") : "";
        String type    = en != null ? en.optString("type", "") : "";
        // Only a non-empty title whose type is not "mire" counts as a real programme; otherwise
        // the generic label is shown even if a title is present.
        boolean info = !titre.isEmpty() && !"mire".equals(type);
        maintenantTitre.setText(info ? titre : "Programmes Tous-Pana TV");
        // Example: rubrique "Sport" and pays "Sénégal" give "Maintenant · Sport · Sénégal"; an
        // empty rubrique or a non-programme gives "Maintenant · En continu".
        String contexte = info && !rubrique.isEmpty()
                ? rubrique + (pays.isEmpty() ? "" : " · " + pays) : "En continu";
        maintenantRubrique.setText("Maintenant · " + contexte);

        long maintenant = System.currentTimeMillis();
        JSONObject cours = null, suivant = null;
        // debut is compared with System.currentTimeMillis, so it is read as epoch milliseconds; an
        // entry without it reads as 0 and counts as already started.
        JSONArray grille = etat.optJSONArray("grille");
        if (grille != null) {
            for (int i = 0; i < grille.length(); i++) {
                JSONObject e = grille.optJSONObject(i);
                if (e == null) continue;
                // cours ends as the last started entry in array order and suivant as the first
                // entry not yet started; with start times ascending, these are the slot on air and
                // the one after it.
                if (e.optLong("debut") <= maintenant) cours = e;
                else if (suivant == null) { suivant = e; }
            }
        }
        // Progress and start time change only when both slots exist; otherwise the bar and start
        // label keep their previous values.
        if (cours != null && suivant != null) {
            long d0 = cours.optLong("debut"), d1 = suivant.optLong("debut");
            // Elapsed share of the slot, clamped to 0..1. Example: slot from 10:00 to 10:30 and
            // now 10:12 gives 12/30 = 0.4, so the gold part gets weight 0.4 and the rest 0.6.
            // Equal or reversed start times give 0.
            float p = d1 > d0 ? Math.max(0, Math.min(1f,
                    (float) (maintenant - d0) / (d1 - d0))) : 0f;
            ((LinearLayout.LayoutParams) progression.getLayoutParams()).weight = p;
            ((LinearLayout.LayoutParams) reste.getLayoutParams()).weight = 1 - p;
            // Changing weights in place does not trigger a layout pass by itself, so the track is
            // asked to measure again.
            piste.requestLayout();
            heureDebut.setText(heureDouble(cours.optString("heure")));
        }
        // Example: next slot "Journal" at "14H00" shows "Ensuite : Journal à 14h00 GMT · 15h00
        // GMT+1"; with no next slot the label is cleared.
        ensuite.setText(suivant == null ? "" :
                "Ensuite : " + suivant.optString("nom") + " à " +
                heureDouble(suivant.optString("heure")));
        // Téléphone : le programme du jour en cartes, l'émission à l'antenne cerclée d'or.
        if (rubanProgramme != null && grille != null) {
            // Cards are rebuilt on every refresh; e == cours compares by reference with the object
            // picked above, so only the on-air entry gets the gold outline.
            rubanProgramme.removeAllViews();
            for (int i = 0; i < grille.length(); i++) {
                JSONObject e = grille.optJSONObject(i);
                if (e != null) rubanProgramme.addView(carteProgramme(heure(e.optString("heure")),
                        e.optString("nom"), e == cours));
            }
        }
        JSONArray titres = etat.optJSONArray("titres");
        if (listeTitres != null && titres != null) {
            // The headline list is rebuilt from scratch, which also removes the loading
            // placeholder.
            listeTitres.removeAllViews();
            for (int i = 0; i < titres.length(); i++) {
                JSONObject t = titres.optJSONObject(i);
                if (t != null) listeTitres.addView(ligneTitre(t));
            }
        }

    }

    // --------------------------------------------------------------- génériques

    private void montrerCommandes() {
        // Cancelling the pending hide first makes every call restart a full 4 s countdown. Phone
        // layout only: commandes is null on TV.
        main.removeCallbacks(cacherCommandes);
        commandes.setVisibility(View.VISIBLE);
        commandes.animate().alpha(1f).setDuration(150L);
        main.postDelayed(cacherCommandes, 4000L);
    }

    // ---- Android TV : bandeau & télécommande ----

    private void montrerBandeau(long duree) {
        // Returns at once on the phone layout. Otherwise it fades the banner in over 200 ms and
        // restarts the hide timer with the given duration, so repeated key presses keep it up.
        if (bandeauTv == null) return;
        main.removeCallbacks(cacherBandeau);
        bandeauTv.animate().alpha(1f).setDuration(200L);
        main.postDelayed(cacherBandeau, duree);
    }

    /** Télécommande : les touches média sont toujours consommées et traitées à
     *  l'appui ; les autres touches passent par touche() puis, si elles ne sont
     *  pas gérées, suivent leur cours. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Both press and release of media keys are consumed so the system does not also act on
        // them; only the first press, not auto-repeats, reaches touche.
        if (toucheMedia(e.getKeyCode())) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
                touche(e.getKeyCode());
            return true;
        }
        // Releases and auto-repeats of other keys go to the default handling untouched.
        if (e.getAction() != KeyEvent.ACTION_DOWN || e.getRepeatCount() != 0) {
            return super.dispatchKeyEvent(e);
        }
        // On a first press, touche handles the key if it knows it; otherwise default handling such
        // as focus movement applies.
        return touche(e.getKeyCode()) || super.dispatchKeyEvent(e);
    }

    /** true si la touche pilote la lecture. */
    private static boolean toucheMedia(int code) {
        // The headset hook counts as play/pause, so a single wired-headset button toggles the
        // stream.
        return code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
               code == KeyEvent.KEYCODE_MEDIA_PLAY ||
               code == KeyEvent.KEYCODE_MEDIA_PAUSE ||
               code == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    /** Traite une touche de télécommande : true si elle est consommée. */
    private boolean touche(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                // The first BACK only hides a visible banner; a second BACK, with the banner
                // faded, closes the activity. Visibility is judged by alpha because the banner
                // fades but is never removed from the layout. On a phone, BACK in landscape
                // leaves full screen rather than the app.
                if (bandeauTv == null) {
                    if (getResources().getConfiguration().orientation
                            != Configuration.ORIENTATION_LANDSCAPE) finish();
                    else orientationLibre();
                    return true;
                }
                if (bandeauTv.getAlpha() > 0.5f) { cacherBandeau.run(); return true; }
                finish();
                return true;
            // Centre, Enter, info, guide and up/down only show the banner for 8 s. They are
            // consumed in both layouts, and montrerBandeau does nothing when there is no banner.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                montrerBandeau(8_000);
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                montrerBandeau(8_000);
                return true;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Not consumed when the player has not been created or was released in onDestroy.
                if (lecteur == null) return false;
                // Counts as playing when the user has not paused and the player wants to play,
                // even if it is buffering at that moment.
                boolean enLecture = !pauseVolontaire && lecteur.getPlayWhenReady();
                // PLAY always starts, PAUSE always pauses, and PLAY_PAUSE and HEADSETHOOK toggle.
                // Example: after a user pause, PLAY_PAUSE finds enLecture false, so lancer is
                // true.
                boolean lancer =
                    code == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    (code != KeyEvent.KEYCODE_MEDIA_PAUSE && !enLecture);
                // Drops any pending reconnect so it cannot restart a stream the user just paused
                // or repeat a start made here.
                main.removeCallbacks(relance);
                if (lancer) {
                    pauseVolontaire = false;
                    // If the player is not actually playing (paused, stopped or failed), it
                    // restarts at the live edge with a fresh backoff rather than resuming from an
                    // older position.
                    if (!lecteur.isPlaying()) {
                        essais = 0; messageReseau.setVisibility(View.GONE);
                        lecteur.seekToDefaultPosition(); lecteur.prepare();
                        lecteur.setPlayWhenReady(true);
                    }
                } else { pauseVolontaire = true; lecteur.setPlayWhenReady(false); }
                // Shows the banner briefly as feedback on TV; it has no effect on the phone
                // layout.
                montrerBandeau(4000);
                return true;
        }
        // Unhandled keys return false so dispatchKeyEvent passes them on to default handling.
        return false;
    }

    /**
     * Undoes the forced landscape from the full-screen button, so sensor and user rotation
     * settings decide again.
     */
    private void orientationLibre() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /**
     * Runs when the activity handles a configuration change itself instead of being recreated, and
     * re-lays out the phone screen for the new orientation.
     */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        appliquerOrientation(c);
    }

    /**
     * Portrait restores header, rule, body and tab bar with the 16:9 height. requestApplyInsets
     * reruns the insets listener so the top and bottom padding is dropped or restored along with
     * the bars. colonne is null on TV, which ends the method early.
     */
    private void appliquerOrientation(Configuration c) {
        // Téléphone seulement : en paysage, la vidéo occupe tout l'écran, sans barres système.
        if (colonne == null) return;
        boolean paysage = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int visibilite = paysage ? View.GONE : View.VISIBLE;
        entete.setVisibility(visibilite);
        filetOr.setVisibility(visibilite);
        defilement.setVisibility(visibilite);
        navigation.setVisibility(visibilite);
        // A fresh LayoutParams on each call; MATCH_PARENT height works in landscape because every
        // other child of the column is then GONE.
        cadreVideo.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,
                paysage ? MATCH_PARENT : hauteur169()));
        if (paysage) cacherBarres(); else montrerBarres();
        colonne.requestApplyInsets();
    }

    private void cacherBarres() {
        // Sticky immersive mode: bars are hidden and a swipe shows them only briefly. The layout
        // flags lay content out as if the bars were absent, so the video does not jump when they
        // appear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void montrerBarres() {
        // Leaving only LAYOUT_STABLE clears the hide and immersive flags, which brings the bars
        // back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // cycle de vie

    @Override protected void onStart() {
        // Marks the activity as running, clears any user pause, starts the info loop and jumps
        // back to the live edge, because onStop stopped the player and a stopped player must be
        // prepared again.
        super.onStart();
        enMarche = true;
        pauseVolontaire = false;
        if (vue != null) rafraichirInfos();
        if (lecteur != null) { lecteur.seekToDefaultPosition(); lecteur.prepare();
            lecteur.setPlayWhenReady(true); }
    }
    @Override protected void onResume(){
        super.onResume();
        // TV hides the bars again, since the system may have shown them while the activity was in
        // the background; phone reapplies the layout for the current orientation.
        if (colonne == null) cacherBarres();
        else appliquerOrientation(getResources().getConfiguration());
        miseAJour.reprendre();
    }
    @Override protected void onStop() {
        // Clearing enMarche first turns any relance or info run that is already queued into a
        // no-op; both are then removed.
        enMarche = false;
        main.removeCallbacks(boucleInfos); main.removeCallbacks(relance);
        miseAJour.suspendre();
        // stop frees network and decoder resources but keeps the player for onStart to prepare
        // again.
        if (lecteur != null) lecteur.stop();
        super.onStop();
    }
    @Override protected void onDestroy() {
        // Removes every pending callback and interrupts a running fetch. The player is then
        // released and set to null, so guarded paths such as reconnecter and touche treat it as
        // gone.
        main.removeCallbacksAndMessages(null); reseau.shutdownNow();
        miseAJour.liberer();
        if (lecteur != null) { lecteur.release(); lecteur = null; }
        super.onDestroy();
    }

    // ------------------------------------------------------------- outillage UI

    private int dp(int v) {
        // The result is truncated toward zero: at density 2.75, dp(14) = 38.5 becomes 38 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private int hauteur169() {
        // Integer 16:9 height from the screen width: 1080 px wide gives 9720 / 16 = 607 px.
        return getResources().getDisplayMetrics().widthPixels * 9 / 16;
    }

    private TextView texte(int sp, int couleur, boolean gras) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(couleur);
        // Without font padding the text height matches the glyphs, so the dp paddings set by
        // callers control the spacing.
        t.setIncludeFontPadding(false);
        // Bold here means the medium sans-serif family, not a synthetic bold style.
        if (gras) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    private static void uneLigne(TextView t) {
        // Single line, with an ellipsis at the end when the text overflows.
        t.setSingleLine(true); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Rounded rectangle with an optional outline; a stroke width of 0 or less draws none.
     */
    private GradientDrawable fond(int couleur, int rayon, int traitPx, int couleurTrait) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(couleur); g.setCornerRadius(rayon);
        if (traitPx > 0) g.setStroke(traitPx, couleurTrait);
        return g;
    }

    /**
     * Oval used as a background, so its size comes from the layout params the caller passes when
     * adding the view.
     */
    private View rond(int couleur, int taille) {
        View v = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL); g.setColor(couleur);
        v.setBackground(g);
        return v;
    }

    /**
     * Light rounded plate with small padding behind the logo.
     */
    private void plaque(ImageView image, int rayon) {
        image.setBackground(fond(0xFFFFFBF2, rayon, 0, 0));
        image.setPadding(dp(6), dp(3), dp(6), dp(3));
    }

    /**
     * Tinted image used as a button; the tint replaces the drawable's own colour, and focusable
     * lets it take focus like a button.
     */
    private ImageView icone(int resource, int couleur, int tailleIcone) {
        ImageView v = new ImageView(this);
        v.setImageResource(resource);
        v.setImageTintList(ColorStateList.valueOf(couleur));
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setPadding(dp(8), dp(6), dp(8), dp(6));
        v.setClickable(true); v.setFocusable(true);
        return v;
    }

    /**
     * Red rounded pill holding a white blinking dot and the "EN DIRECT" label.
     */
    private View pastilleDirect(int sp) {
        LinearLayout pastille = new LinearLayout(this);
        pastille.setGravity(Gravity.CENTER_VERTICAL);
        pastille.setPadding(dp(10), dp(5), dp(12), dp(5));
        pastille.setBackground(fond(COR_ROUGE, dp(20), 0, 0));
        View point = rond(0xFFFFFFFF, 8);
        pastille.addView(point, new LinearLayout.LayoutParams(dp(7), dp(7)));
        TextView libelle = texte(sp, 0xFFFFFFFF, true);
        libelle.setText("EN DIRECT");
        libelle.setLetterSpacing(0.06f);
        libelle.setPadding(dp(7), 0, 0, 0);
        uneLigne(libelle);
        pastille.addView(libelle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // The blink: the dot first fades to 0.3, then the same Runnable registers itself again as
        // end action and flips between 1 and 0.3 every 700 ms, indefinitely.
        point.animate().alpha(0.3f).setDuration(700L).withEndAction(new Runnable() {
            @Override public void run() {
                point.animate().alpha(point.getAlpha() < 0.5f ? 1f : 0.3f)
                     .setDuration(700L).withEndAction(this);
            }
        });
        // -2 is WRAP_CONTENT in both directions; callers that add the pill without their own
        // params get these.
        pastille.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        return pastille;
    }

    /**
     * Track with two weighted children: progression starts at weight 0 and reste at 1, so the bar
     * starts empty. It overwrites the piste, progression and reste fields, so afficher drives the
     * bar from the latest call; each layout calls it once.
     */
    private View barreProgression(int hauteurDp) {
        piste = new LinearLayout(this);
        piste.setBackground(fond(COR_CARTE2, dp(3), 0, 0));
        progression = new View(this);
        progression.setBackground(fond(COR_OR, dp(3), 0, 0));
        piste.addView(progression, new LinearLayout.LayoutParams(0, dp(hauteurDp), 0));
        reste = new View(this);
        piste.addView(reste, new LinearLayout.LayoutParams(0, dp(hauteurDp), 1));
        return piste;
    }

    /**
     * Header row: the title stretches with weight 1 and a non-null action text sits to its right.
     * The row's getTop is the scroll target used by the tabs.
     */
    private View titreSection(String titre, String action) {
        LinearLayout ligne = new LinearLayout(this);
        ligne.setGravity(Gravity.CENTER_VERTICAL);
        ligne.setPadding(dp(14), dp(22), dp(14), dp(10));
        TextView gauche = texte(16, COR_TEXTE, true);
        gauche.setText(titre);
        ligne.addView(gauche, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (action != null) {
            TextView droite = texte(12, COR_OR, false);
            droite.setText(action);
            ligne.addView(droite);
        }
        return ligne;
    }

    /**
     * Fixed 176 dp card. The on-air entry gets a 2 dp gold outline and a gold medium-weight hour;
     * the others get a 1 px outline in the divider colour.
     */
    private View carteProgramme(String heure, String nom, boolean aLAntenne) {
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setPadding(dp(12), dp(10), dp(12), dp(10));
        carte.setBackground(fond(COR_CARTE, dp(12), aLAntenne ? dp(2) : 1,
                aLAntenne ? COR_OR : COR_FILET));
        TextView h = texte(12, aLAntenne ? COR_OR : COR_DOUX, aLAntenne);
        h.setText(heure);
        TextView lib = texte(14, COR_TEXTE, false);
        lib.setText(nom);
        lib.setPadding(0, dp(4), 0, 0);
        uneLigne(lib);
        carte.addView(h);
        carte.addView(lib);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(176), WRAP_CONTENT);
        lp.rightMargin = dp(8);
        carte.setLayoutParams(lp);
        return carte;
    }

    /** Ligne d'actualité : bande colorée à gauche selon la rubrique, pastille
     *  rubrique · pays, titre, ancienneté · source, filet séparateur au-dessus. */
    private View ligneTitre(JSONObject titre) {
        // The section defaults to "Actualité" when missing, which also picks the default colours.
        String rubrique = titre.optString("rubrique", "Actualité");
        String pays     = titre.optString("pays", "");
        int[] tons = couleursRubrique(rubrique);

        LinearLayout item = new LinearLayout(this);
        item.setPadding(0, dp(12), 0, dp(12));
        View bande = new View(this);
        bande.setBackgroundColor(tons[2]);
        // 3 dp stripe in the section's stripe colour, spanning the full height of the item.
        item.addView(bande, new LinearLayout.LayoutParams(dp(3), MATCH_PARENT));

        LinearLayout corps = new LinearLayout(this);
        corps.setOrientation(LinearLayout.VERTICAL);
        corps.setPadding(dp(12), 0, 0, 0);
        TextView etiquette = texte(11, tons[1], true);
        etiquette.setText(rubrique + (pays.isEmpty() ? "" : " · " + pays));
        etiquette.setPadding(dp(8), dp(3), dp(8), dp(3));
        etiquette.setBackground(fond(tons[0], dp(10), 0, 0));
        uneLigne(etiquette);
        corps.addView(etiquette, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView lib = texte(15, COR_TEXTE, false);
        lib.setText(titre.optString("titre"));
        lib.setLineSpacing(0, 1.2f);
        lib.setPadding(0, dp(7), 0, dp(5));
        corps.addView(lib);
        JSONArray src = titre.optJSONArray("sources");
        // Only the first listed source is shown.
        String origine = (src != null && src.length() > 0) ? src.optString(0) : "";
        TextView meta = texte(12, COR_DISCRET, false);
        // Example: heure "08H45" read at 09:10 UTC with a first source "Agence" shows "Il y a 25
        // min · Agence".
        meta.setText(anciennete(titre.optString("heure")) +
                (origine.isEmpty() ? "" : " · " + origine));
        corps.addView(meta);
        item.addView(corps, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Wraps the item with a one-pixel divider above it, so every headline, the first included,
        // is separated from what comes before it.
        LinearLayout groupe = new LinearLayout(this);
        groupe.setOrientation(LinearLayout.VERTICAL);
        View filet = new View(this);
        filet.setBackgroundColor(COR_FILET);
        groupe.addView(filet, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        groupe.addView(item);
        return groupe;
    }

    /** Teintes par rubrique : {fond pastille, texte pastille, bande}. */
    private static int[] couleursRubrique(String rubrique) {
        // The label is lower-cased with the French locale, then matched by substring in a fixed
        // order, and the first branch that matches wins: "Politique et économie" gets the politics
        // colours. Économie and sécurité are checked with and without accents.
        String r = rubrique.toLowerCase(Locale.FRENCH);
        String[] t;
        if (r.contains("polit") || r.contains("diplo"))
            t = new String[]{"#04342C", "#9FE1CB", "#1D9E75"};
        else if (r.contains("écon") || r.contains("econ"))
            t = new String[]{"#412402", "#FAC775", "#EF9F27"};
        else if (r.contains("sécu") || r.contains("secu") || r.contains("défense") || r.contains("conflit"))
            t = new String[]{"#501313", "#F7C1C1", "#E24B4A"};
        else if (r.contains("soci") || r.contains("éduc") || r.contains("santé"))
            t = new String[]{"#26215C", "#CECBF6", "#7F77DD"};
        else if (r.contains("sport"))
            t = new String[]{"#173404", "#C0DD97", "#639922"};
        else if (r.contains("cult"))
            t = new String[]{"#4B1528", "#F4C0D1", "#D4537E"};
        else
            t = new String[]{"#042C53", "#B5D4F4", "#378ADD"};
        // The hex strings become colour ints in the same order as listed.
        return new int[]{Color.parseColor(t[0]), Color.parseColor(t[1]), Color.parseColor(t[2])};
    }

    /**
     * Only the separator letter changes: "14H30" becomes "14h30"; null gives an empty string.
     */
    private static String heure(String s) { return s == null ? "" : s.replace('H', 'h'); }

    /** Heure de grille en GMT, suivie de la même heure en GMT+1. */
    private static String heureDouble(String gmt) {
        // Splits on H after upper-casing, so "14H30" and "14h30" both parse, and the minutes part
        // is kept as written. Example: "23H05" gives "23h05 GMT · 00h05 GMT+1", with the hour
        // wrapping through % 24. Text without a number before H and a part after it falls back to
        // heure(gmt) alone.
        try {
            String[] p = gmt.toUpperCase(Locale.ROOT).split("H");
            int h = Integer.parseInt(p[0].trim());
            return heure(gmt) + " GMT · " + String.format(Locale.ROOT, "%02dh%s",
                    (h + 1) % 24, p[1].trim()) + " GMT+1";
        } catch (Exception e) { return heure(gmt); }
    }

    /**
     * Reads the HHhMM value as a time on the current UTC day and returns how long ago that was, in
     * minutes under an hour and in whole hours above.
     */
    private static String anciennete(String gmt) {
        try {
            String[] p = gmt.toUpperCase(Locale.ROOT).split("H");
            Calendar maintenant = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long m0 = maintenant.getTimeInMillis();
            maintenant.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0].trim()));
            maintenant.set(Calendar.MINUTE, Integer.parseInt(p[1].trim()));
            maintenant.set(Calendar.SECOND, 0);
            // Example: "08H45" at 09:10 UTC gives 25 min. "23H50" at 00:20 UTC is negative, so one
            // day is added and it reads 30 min.
            long diff = m0 - maintenant.getTimeInMillis();
            // Heure future : elle date de la veille.
            if (diff < 0) diff += 86_400_000L;
            long min = diff / 60_000L;
            if (min < 1) return "À l'instant";
            if (min < 60) return "Il y a " + min + " min";
            // Hours are truncated: 135 min shows as "Il y a 2 h".
            return "Il y a " + (min / 60) + " h";
        } catch (Exception e) { return heure(gmt); }
    }

    /**
     * The index is the child count before adding, so it matches the tab's position for
     * selectionnerOnglet. Each tab holds its icon at child 0 and its label at child 1, the order
     * selectionnerOnglet casts to.
     */
    private void ajouterOnglet(int icone, String libelle, Runnable allerA) {
        int index = navigation.getChildCount();
        LinearLayout onglet = new LinearLayout(this);
        onglet.setOrientation(LinearLayout.VERTICAL);
        onglet.setGravity(Gravity.CENTER_HORIZONTAL);
        onglet.setPadding(0, dp(2), 0, dp(2));
        onglet.setClickable(true);
        ImageView image = new ImageView(this);
        image.setImageResource(icone);
        onglet.addView(image, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView mot = texte(11, COR_DISCRET, false);
        mot.setText(libelle);
        mot.setGravity(Gravity.CENTER_HORIZONTAL);
        mot.setPadding(0, dp(3), 0, 0);
        onglet.addView(mot);
        // Highlights the tab before scrolling to its section.
        onglet.setOnClickListener(v -> { selectionnerOnglet(index); allerA.run(); });
        navigation.addView(onglet, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private int ongletActif = -1;

    /**
     * Tints the chosen tab's icon and label gold and every other tab muted; it relies on child 0
     * being the ImageView and child 1 the TextView.
     */
    private void selectionnerOnglet(int index) {
        ongletActif = index;
        for (int i = 0; i < navigation.getChildCount(); i++) {
            LinearLayout onglet = (LinearLayout) navigation.getChildAt(i);
            int couleur = i == index ? COR_OR : COR_DISCRET;
            ((ImageView) onglet.getChildAt(0)).setImageTintList(ColorStateList.valueOf(couleur));
            ((TextView) onglet.getChildAt(1)).setTextColor(couleur);
        }
    }
}
