#!/bin/bash
# Déballe les AAR (classes vers le dossier de sortie, ressources vers aapt) puis construit
# la table de ressources (evrorio.ap_) et les classes R des bibliothèques avec l'aapt de Debian.
set -e
cible=${1:-target}
racine=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$cible/classes" "$cible/gen" "$cible/aar-res"
paquets=() ; res=()
for aar in "$cible"/aar/*.aar; do
  nom=$(basename "$aar" .aar)
  dos="$cible/aar-x/$nom"
  if [ ! -d "$dos" ]; then
    mkdir -p "$dos" && unzip -qo "$aar" -d "$dos"
    for jar in "$dos"/classes.jar "$dos"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$cible/classes" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dos/res" ]; then
      cp -r "$dos/res" "$cible/aar-res/$nom"
      find "$cible/aar-res/$nom" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  paquet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dos/AndroidManifest.xml" | head -1)
  [ "$paquet" != androidx.recyclerview ] && paquets+=("$paquet")
  [ -d "$cible/aar-res/$nom" ] && res+=(-S "$cible/aar-res/$nom")
done
aapt package -f -m --auto-add-overlay -M "$racine/src/main/AndroidManifest.xml" \
  -S "$racine/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")" -J "$cible/gen" -F "$cible/evrorio.ap_"
rm -f "$cible/gen/tv/evrorio/R.java"
