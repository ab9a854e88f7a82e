#!/usr/bin/env bash
# Part de l'outillage Android que Maven n'a pas : dépaquette les AAR copiés dans target/aar
# (classes dans target/classes, celles d'androidx.test dans target/test-classes), lie les
# ressources de l'application et des bibliothèques avec aapt (R des bibliothèques et
# target/resources.ap_) et dit à Robolectric où trouver manifeste et ressources.
# Argument : la saveur (tv ou mobile).
set -euo pipefail
T=target
saveur=${1:-tv}
# Changer de saveur recompile tout : BuildConfig.IS_TV est une constante recopiée à la compilation.
if [ "$(cat $T/saveur 2>/dev/null)" != "$saveur" ]; then rm -rf $T/classes $T/maven-status; fi
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
echo "$saveur" > $T/saveur

rm -rf $T/aar-x; mkdir -p $T/aar-x
ressources=() paquets=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    sortie=$T/classes
    case "$aar" in $T/aar-test/*) sortie=$T/test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$sortie"
    if [ -d "$d/res" ]; then
        ressources+=(-S "$d/res")
        paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# aapt v1 ne lit pas <id name="…"/> ni l'attribut android:lStar (API 31, absent de framework-res).
sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' $T/aar-x/*/res/values/values.xml
sed -i '/android:lStar/d' $T/aar-x/*/res/values/values.xml

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${ressources[@]}" \
    --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
# Le R.java de l'application est celui du dépôt (ses identifiants sont fixés par public.xml).
rm -f $T/generated-sources/r/live/epanatv/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=live.epanatv
EOF

# Certificat du bouchon de la chaîne (stubs/) pour chaine.example, fait une fois.
[ -f $T/chaine.p12 ] || keytool -genkeypair -alias chaine -keyalg RSA -keysize 2048 \
    -dname CN=chaine.example -ext SAN=dns:chaine.example -validity 3650 -storetype PKCS12 \
    -keystore $T/chaine.p12 -storepass chaine-bouchon -keypass chaine-bouchon -noprompt 2>/dev/null
