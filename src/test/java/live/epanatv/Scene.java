package live.epanatv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import live.epanatv.bouchons.Appareil;
import live.epanatv.bouchons.Chaine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** L'application lancée comme sur l'appareil, face au bouchon de la chaîne et à une grille du jour. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Appareil.Installateur.class, Appareil.HautParleur.class})
public abstract class Scene {

    static final String GRILLE = "[{\"heure\": \"00h00\", \"nom\": \"Journal\", \"titre\": \"Le journal\","
            + " \"rubrique\": \"Politique\", \"pays\": \"Sénégal\", \"type\": \"journal\"},"
            + " {\"heure\": \"23h59\", \"nom\": \"Nuit\", \"titre\": \"La nuit\", \"type\": \"magazine\"}]";

    @Rule public TemporaryFolder dossier = new TemporaryFolder();
    Path donnees;
    Chaine chaine;
    ActivityController<MainActivity> appli;
    MainActivity activite;
    long lancement;

    @Before public void lancer() throws Exception {
        donnees = dossier.getRoot().toPath();
        Files.copy(Paths.get("stubs/donnees/segment.ts"), donnees.resolve("segment.ts"));
        Files.createDirectory(donnees.resolve("apps"));
        ecrire("grille.json", GRILLE);
        ecrire("titres.json", "[]");
        // Le refus d'une version dure jusqu'à la fin du processus : chaque test en est un nouveau.
        ReflectionHelpers.setStaticField(MiseAJour.class, "refusee", null);
        chaine = Chaine.demarrer(donnees);
        appli = Appareil.lancer();
        lancement = SystemClock.uptimeMillis();
        activite = appli.get();
        // Au rythme réel : les tests comptent les délais de l'application depuis le lancement.
        for (int i = 0; i < 200 && !texte().contains("Le journal"); i++) Appareil.attendre(50);
        assertTrue(texte().contains("Le journal"));
    }

    @After public void fermer() {
        if (!activite.isDestroyed()) appli.pause().stop().destroy();
    }

    void ecrire(String fichier, String contenu) throws Exception {
        Files.writeString(donnees.resolve(fichier), contenu);
    }

    String texte() {
        return String.join(" | ", Appareil.textes(activite));
    }

    <T> T champ(String nom) {
        return ReflectionHelpers.getField(activite, nom);
    }

    String ecrit(String vue) {
        return String.valueOf(((TextView) champ(vue)).getText());
    }

    /** Laisse passer le temps de l'appareil ; les retards du lecteur et de l'application suivent. */
    static void passer(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            Appareil.dessiner();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attend la condition, au plus 30 s de l'appareil, en avançant son horloge plus vite que la vraie. */
    static void jusqua(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
