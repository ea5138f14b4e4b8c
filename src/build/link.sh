#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts each AAR's classes on the class path (target/classes),
# merges the assets and links the app's, Capacitor's and every AAR's resources with aapt, which writes R.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android:com.wellalor.plugins.twiliovoice.capacitorplugintwiliovoice
mkdir -p target/classes target/generated-sources/r target/assets
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ]; then
    # Debian's aapt reads <id name="x"/> only in its <item type="id"/> form.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$aar/res")
  fi
done
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -A target/assets -F target/resources.ap_
