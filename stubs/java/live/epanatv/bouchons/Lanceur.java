/*
 * Runs the application in Robolectric, driven from a command line. main puts the arguments into a
 * system property and runs Hote through JUnit, which turns any failure into exit code 1.
 * Hote.demarrer advances time in 500 ms steps until the requested duration. At each step it
 * applies the actions whose whole second matches, stops early if the activity is finishing, and
 * prints the screen text, toast or started activity only when it has changed. Last, it saves the
 * PNG only if the activity still exists.
 */
package live.epanatv.bouchons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import live.epanatv.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Commande de démarrage (bouchon de l'hôte Android, pas un test) : met le bouchon de la chaîne en
 * route, lance l'application sous Robolectric comme le lanceur de l'appareil, la laisse tourner le
 * temps donné en secondes, joue les actions données (« secondes:action ») et écrit, à chaque
 * changement, les textes que l'écran montre, puis un PNG de l'écran.
 * Actions : touche:NOM et maintenir:NOM (KEYCODE_NOM), clic:texte (« _ » pour une espace ; video :
 * la vidéo), panne et retablir (le serveur), fin et direct (le flux), quitter, revenir, fermer,
 * autoriser (l'installation d'applications), installation:succes|echec|confirmation.
 * Arguments : durée, fichier PNG, actions ; -Ddonnees : le dossier de données du bouchon.
 */
public final class Lanceur {

    public static void main(String[] args) {
        // Le bac à sable recharge ses propres classes : les arguments passent par une propriété.
        System.setProperty("lanceur.arguments", String.join("\n", args));
        for (Failure f : JUnitCore.runClasses(Hote.class).getFailures()) {
            System.out.println("ÉCHEC : " + f.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    /** Le bac à sable Robolectric, que seul son lanceur JUnit sait monter. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {Appareil.Installateur.class, Appareil.HautParleur.class})
    public static class Hote {

        @Test
        public void demarrer() throws Exception {
            String[] arguments = System.getProperty("lanceur.arguments").split("\n");
            long duree = Long.parseLong(arguments[0]) * 1000;
            Chaine chaine = Chaine.demarrer(Paths.get(System.getProperty("donnees", "stubs/donnees")).toAbsolutePath());
            ActivityController<MainActivity> appli = Appareil.lancer();
            String vu = "", toast = null;
            for (long t = 0; t <= duree; t += 500) {
                for (int i = 2; i < arguments.length; i++) {
                    String[] a = arguments[i].split(":", 2);
                    if (Long.parseLong(a[0]) * 1000 != t) continue;
                    System.out.printf("[%5.1f s] >> %s%n", t / 1000.0, a[1]);
                    agir(appli, chaine, a[1]);
                }
                if (appli.get().isFinishing() || appli.get().isDestroyed()) {
                    if (!appli.get().isDestroyed()) appli.pause().stop().destroy();
                    System.out.println("(application fermée)");
                    break;
                }
                Appareil.suivreOrientation(appli);
                List<String> textes = Appareil.textes(appli.get());
                if ((appli.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                    textes.add("{écran gardé allumé}");
                String ecran = String.join(" | ", textes).replaceAll("\\s*\n+\\s*", " ");
                if (!ecran.equals(vu)) System.out.printf("[%5.1f s] %s%n", t / 1000.0, vu = ecran);
                if (!Objects.equals(ShadowToast.getTextOfLatestToast(), toast))
                    System.out.printf("[%5.1f s] toast : %s%n", t / 1000.0, toast = ShadowToast.getTextOfLatestToast());
                Intent ouverte = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (ouverte != null) System.out.printf("[%5.1f s] activité ouverte : %s %s%n", t / 1000.0,
                        ouverte.getAction(), ouverte.getDataString());
                if (t < duree) Appareil.attendre(500);
            }
            if (!appli.get().isDestroyed()) {
                Appareil.ecran(appli.get(), new File(arguments[1]));
                System.out.println("Écran : " + arguments[1]);
                appli.pause().stop().destroy();
            }
        }

        private static void agir(ActivityController<MainActivity> appli, Chaine chaine, String action) throws Exception {
            String[] a = action.split(":", 2);
            switch (a[0]) {
                case "touche": case "maintenir":
                    Appareil.touche(appli.get(), KeyEvent.keyCodeFromString("KEYCODE_" + a[1]), a[0].equals("maintenir"));
                    break;
                case "clic":
                    if (!Appareil.appuyer(appli.get(), a[1].replace('_', ' '))) System.out.println("   (rien à appuyer)");
                    break;
                case "panne": chaine.panne(true); break;
                case "retablir": chaine.panne(false); break;
                case "fin": chaine.fin(true); break;
                case "direct": chaine.fin(false); break;
                case "quitter": appli.pause().stop(); break;
                case "revenir": appli.restart().start().resume(); break;
                case "fermer": appli.pause().stop().destroy(); break;
                case "autoriser":
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                    break;
                case "installation":
                    Appareil.resultatInstallation(a[1].equals("succes") ? PackageInstaller.STATUS_SUCCESS
                            : a[1].equals("echec") ? PackageInstaller.STATUS_FAILURE : PackageInstaller.STATUS_PENDING_USER_ACTION,
                            a[1].equals("confirmation") ? new Intent("android.content.pm.action.CONFIRM_INSTALL") : null);
                    break;
                default: System.out.println("   (action inconnue)");
            }
        }
    }
}
