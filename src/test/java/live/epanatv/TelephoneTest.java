package live.epanatv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import live.epanatv.bouchons.Appareil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Saveur téléphone : jobs 11 à 16, couleursRubrique et anciennete. */
public class TelephoneTest extends Scene {

    private static final int OR = 0xFFE8A91C, DOUX = 0xFF9FB0CF, DISCRET = 0xFF7F8CA8;

    private static String il(int minutes) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.MINUTE, -minutes);
        return String.format(Locale.ROOT, "%02dh%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private View vue(String nom) {
        return champ(nom);
    }

    @Test public void lEcranTelephoneMontreEnteteLecteurCarteSectionsEtOnglets() {
        String ecran = texte().replace("(chargement) | ", "");
        assertTrue(ecran, ecran.startsWith("Tous-Pana TV | L'info panafricaine 24h/24 | EN DIRECT |   Direct"
                + " | [Couper le son] | [Plein écran] | Maintenant · Politique · Sénégal | Le journal"
                + " | 00h00 GMT · 01h00 GMT+1 | Ensuite : Nuit à 23h59 GMT · 00h59 GMT+1 | Programme du jour"));
        assertTrue(ecran, ecran.contains("À la une | La chaîne | Tous-Pana TV, l'information panafricaine"));
        assertTrue(ecran, ecran.contains("| Nous contacter | Une question") && ecran.endsWith("| Direct | Programme | Titres | Chaîne"));
        assertTrue(vue("filetOr").isShown());
        assertEquals(vue("cadreVideo").getWidth() * 9 / 16, vue("cadreVideo").getHeight(), 1);
    }

    @Test public void laMiniBarreCoupeLeSonSeMontreAuToucherSeCacheSeuleEtPasseEnPleinEcran() throws Exception {
        ExoPlayer lecteur = champ("lecteur");
        View barre = vue("commandes");
        Appareil.appuyer(activite, "Couper le son");
        assertEquals(0f, lecteur.getVolume(), 0f);
        Appareil.appuyer(activite, "Rétablir le son");
        assertEquals(1f, lecteur.getVolume(), 0f);
        assertEquals("Couper le son", vue("boutonSon").getContentDescription());
        Appareil.appuyer(activite, "video");
        passer(400);
        assertEquals(View.INVISIBLE, barre.getVisibility());
        Appareil.appuyer(activite, "video");
        passer(3_500);
        assertEquals(View.VISIBLE, barre.getVisibility());
        passer(1_000);
        assertEquals(View.INVISIBLE, barre.getVisibility());
        Appareil.appuyer(activite, "video");
        Appareil.appuyer(activite, "Plein écran");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activite.getRequestedOrientation());
    }

    @Test public void enPaysageLaVideoOccupeToutLEcranEtRetourRevientAuPortraitPuisQuitte() throws Exception {
        String[] cachees = {"entete", "filetOr", "defilement", "navigation"};
        Appareil.appuyer(activite, "Plein écran");
        Appareil.suivreOrientation(appli);
        passer(100);
        for (String nom : cachees) assertEquals(nom, View.GONE, vue(nom).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, vue("cadreVideo").getLayoutParams().height);
        assertTrue((activite.getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != 0);
        Appareil.touche(activite, KeyEvent.KEYCODE_BACK, false);
        assertFalse(activite.isFinishing());
        Appareil.suivreOrientation(appli);
        passer(100);
        for (String nom : cachees) assertEquals(nom, View.VISIBLE, vue(nom).getVisibility());
        assertEquals(vue("cadreVideo").getWidth() * 9 / 16, vue("cadreVideo").getHeight(), 1);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, activite.getWindow().getDecorView().getSystemUiVisibility());
        Appareil.touche(activite, KeyEvent.KEYCODE_BACK, false);
        assertTrue(activite.isFinishing());
    }

    @Test public void leRubanMontreLaGrilleDuJourEtCercleDOrLEmissionALAntenne() {
        ViewGroup ruban = champ("rubanProgramme");
        assertEquals(2, ruban.getChildCount());
        TextView heure = (TextView) ((ViewGroup) ruban.getChildAt(0)).getChildAt(0);
        assertEquals("00h00", heure.getText().toString());
        assertEquals("Journal", ((TextView) ((ViewGroup) ruban.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals(OR, heure.getCurrentTextColor());
        assertEquals(DOUX, ((TextView) ((ViewGroup) ruban.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
    }

    @Test public void lesTitresALaUneRemplacentLeChargement() throws Exception {
        ecrire("titres.json", "[{\"titre\": \"La bourse en hausse\", \"rubrique\": \"Économie\", \"pays\": \"Nigeria\","
                + " \"heure\": \"" + il(15) + "\", \"sources\": [\"Agence A\", \"Agence B\"]},"
                + " {\"titre\": \"Sans source\", \"heure\": \"" + il(0) + "\"}]");
        passer(20_000);
        jusqua(() -> texte().contains("Sans source"));
        assertTrue(texte(), texte().contains("À la une | Économie · Nigeria | La bourse en hausse | Il y a 15 min · Agence A"
                + " | Actualité | Sans source | À l'instant | La chaîne"));
        ViewGroup ligne = (ViewGroup) ((ViewGroup) ((ViewGroup) champ("listeTitres")).getChildAt(0)).getChildAt(1);
        assertEquals(0xFFEF9F27, ((ColorDrawable) ligne.getChildAt(0).getBackground()).getColor());
    }

    @Test public void chaqueOngletDefileVersSaSectionEtSAllume() throws Exception {
        ViewGroup onglets = champ("navigation");
        Appareil.appuyer(activite, "Titres");
        passer(1_000);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? OR : DISCRET, ((TextView) ((ViewGroup) onglets.getChildAt(i)).getChildAt(1)).getCurrentTextColor());
        }
        ViewGroup defilement = champ("defilement");
        assertEquals(Math.min(vue("sectionTitres").getTop(),
                defilement.getChildAt(0).getHeight() - defilement.getHeight()), defilement.getScrollY());
        Appareil.appuyer(activite, "Direct");
        passer(1_000);
        assertEquals(OR, ((TextView) ((ViewGroup) onglets.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
        assertEquals(0, vue("defilement").getScrollY());
    }

    // ------------------------------------------------------------ règles

    private static int[] tons(String rubrique) {
        return ReflectionHelpers.callStaticMethod(MainActivity.class, "couleursRubrique",
                ClassParameter.from(String.class, rubrique));
    }

    @Test public void couleursRubriquePrendLaPremiereRegleAvecOuSansAccentsEtBleuSinon() {
        assertArrayEquals(tons("Politique"), tons("Politique économique"));
        assertEquals(Color.parseColor("#04342C"), tons("Diplomatie")[0]);
        assertEquals(Color.parseColor("#EF9F27"), tons("economie")[2]);
        assertEquals(Color.parseColor("#E24B4A"), tons("Défense")[2]);
        assertEquals(Color.parseColor("#7F77DD"), tons("Santé")[2]);
        assertEquals(Color.parseColor("#639922"), tons("SPORT")[2]);
        assertEquals(Color.parseColor("#D4537E"), tons("Culture")[2]);
        assertArrayEquals(new int[]{Color.parseColor("#042C53"), Color.parseColor("#B5D4F4"),
                Color.parseColor("#378ADD")}, tons("Météo"));
    }

    private static String anciennete(String heure) {
        return ReflectionHelpers.callStaticMethod(MainActivity.class, "anciennete",
                ClassParameter.from(String.class, heure));
    }

    @Test public void ancienneteCompteLesMinutesPuisLesHeuresEtPrendUneHeureFutureDeLaVeille() {
        assertEquals("À l'instant", anciennete(il(0)));
        assertEquals("Il y a 59 min", anciennete(il(59)));
        assertEquals("Il y a 2 h", anciennete(il(150).toUpperCase(Locale.ROOT)));
        assertEquals("Il y a 23 h", anciennete(il(-30)));
        assertEquals("midi", anciennete("midi"));
    }
}
