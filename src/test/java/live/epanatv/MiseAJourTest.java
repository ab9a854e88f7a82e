package live.epanatv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import live.epanatv.bouchons.Appareil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Mise à jour : jobs 7 à 10 et les règles de MiseAJour. */
public class MiseAJourTest extends Scene {

    private byte[] apk(String nom, int taille) throws Exception {
        byte[] octets = new byte[taille];
        new Random(taille).nextBytes(octets);
        Files.write(donnees.resolve("apps").resolve(nom), octets);
        return octets;
    }

    private void proposee() throws Exception {
        appli.pause().resume();
        jusqua(() -> texte().contains("Nouvelle version disponible"));
    }

    private static Dialog dialogue() {
        return ShadowDialog.getLatestDialog();
    }

    private File telecharge() {
        return new File(activite.getCacheDir(), "maj/tous-pana-tv-1.3.0.apk");
    }

    @Test public void uneVersionPlusRecenteEstProposeeToutesLes10MinutesEtPlusTardLaRefuse() throws Exception {
        apk("tous-pana-tv-1.3.0.apk", 1_572_864);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        jusqua(() -> texte().contains("Tous-Pana TV 1.3.0 est disponible (1,5 Mo).\nVous avez la version 1.2.3."));
        Dialog offre = dialogue();
        Appareil.appuyer(activite, "Plus tard");
        assertFalse(offre.isShowing());
        appli.pause().resume();
        Appareil.attendre(1_000);
        assertEquals(offre, dialogue());
        assertFalse(offre.isShowing());
    }

    @Test public void uneVersionAncienneAucunFichierOuUnRefusParAnnulationNeProposentRien() throws Exception {
        appli.pause().resume();
        apk("tous-pana-tv-1.2.0.apk", 1_000);
        appli.pause().resume();
        Appareil.attendre(1_000);
        assertNull(dialogue());
        apk("tous-pana-tv-1.10.apk", 1_000);
        proposee();
        dialogue().cancel();
        appli.pause().resume();
        Appareil.attendre(1_000);
        assertFalse(dialogue().isShowing());
    }

    @Test public void mettreAJourTelechargeAvecSuiviVerifieEtPasseALInstallation() throws Exception {
        byte[] octets = apk("tous-pana-tv-1.3.0.apk", 300_000);
        proposee();
        Appareil.appuyer(activite, "Mettre à jour");
        jusqua(() -> texte().contains("Autorisation nécessaire"));
        AlertDialog suivi = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Mise à jour", shadowOf(suivi).getTitle().toString());
        assertFalse(suivi.isShowing());
        assertArrayEquals(octets, Files.readAllBytes(telecharge().toPath()));
    }

    @Test public void unFichierAltereEstRefuseEtEfface() throws Exception {
        apk("tous-pana-tv-1.3.0.apk", 300_000);
        proposee();
        apk("tous-pana-tv-1.3.0.apk", 300_001);
        Appareil.appuyer(activite, "Mettre à jour");
        jusqua(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mise à jour impossible : fichier altéré (empreinte différente). Nouvel essai plus tard.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(telecharge().exists());
    }

    @Test public void sansAutorisationLeReglageSOuvreEtLInstallationReprendAuRetour() throws Exception {
        byte[] octets = apk("tous-pana-tv-1.3.0.apk", 300_000);
        proposee();
        Appareil.appuyer(activite, "Mettre à jour");
        jusqua(() -> texte().contains("Autorisation nécessaire"));
        Appareil.appuyer(activite, "Ouvrir le réglage");
        Intent reglage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, reglage.getAction());
        assertEquals("package:live.epanatv", reglage.getDataString());
        PackageInstaller installeur = activite.getPackageManager().getPackageInstaller();
        assertTrue(installeur.getAllSessions().isEmpty());
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
        appli.pause().stop().restart().start().resume();
        PackageInstaller.SessionInfo session = installeur.getAllSessions().get(0);
        assertEquals("live.epanatv", session.getAppPackageName());
        Appareil.Installateur ombre = Shadow.extract(installeur.openSession(session.getSessionId()));
        assertArrayEquals(octets, ombre.octets.toByteArray());
        assertNotNull(ombre.retour);
    }

    @Test public void leResultatDemandeLaConfirmationSignaleLEchecEtTaitLeSucces() throws Exception {
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(true);
        apk("tous-pana-tv-1.3.0.apk", 300_000);
        proposee();
        Appareil.appuyer(activite, "Mettre à jour");
        jusqua(() -> !activite.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Appareil.resultatInstallation(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        Intent ouverte = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirmation.getAction(), ouverte.getAction());
        assertTrue((ouverte.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        Appareil.resultatInstallation(PackageInstaller.STATUS_SUCCESS, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        Appareil.resultatInstallation(PackageInstaller.STATUS_FAILURE, null);
        assertEquals("Mise à jour non installée : INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------ règles

    @Test public void comparerLitLesVersionsPointeesNombreANombre() {
        assertTrue(MiseAJour.comparer("1.1.2", "1.1.10") < 0);
        assertTrue(MiseAJour.comparer("1.10", "1.9.9") > 0);
        assertEquals(0, MiseAJour.comparer("1.2", "1.2.0"));
        assertEquals(0, MiseAJour.comparer("1.3-beta2", "1.3"));
        assertEquals(0, MiseAJour.comparer("1.rc", "1"));
    }

    @Test public void uneEmpreinteVidePasseLeControleEtUneErreurHttpEstSignalee() throws Exception {
        apk("tous-pana-tv-1.3.0.apk", 300_000);
        ReflectionHelpers.callInstanceMethod(champ("miseAJour"), "telecharger",
                ClassParameter.from(String.class, "1.3.0"), ClassParameter.from(String.class, "tous-pana-tv-1.3.0.apk"),
                ClassParameter.from(String.class, ""));
        jusqua(() -> texte().contains("Autorisation nécessaire"));
        assertNull(ShadowToast.getTextOfLatestToast());
        Appareil.appuyer(activite, "Annuler");
        ReflectionHelpers.callInstanceMethod(champ("miseAJour"), "telecharger",
                ClassParameter.from(String.class, "1.3.0"), ClassParameter.from(String.class, "absent.apk"),
                ClassParameter.from(String.class, ""));
        jusqua(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mise à jour impossible : HTTP 404. Nouvel essai plus tard.", ShadowToast.getTextOfLatestToast());
        assertFalse(telecharge().exists());
    }
}
