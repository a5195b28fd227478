# Run by Maven: unpacks the AARs and links all resources with aapt2; R classes go to gen.
set -e
cd target
C=../node_modules/@capacitor/android/capacitor/src/main
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] || { aapt2 compile --dir $d/res -o $d.zip; R="$R -R $d.zip"; }
done
aapt2 compile --dir $C/res -o cap.zip
aapt2 compile --dir ../src/main/res -o app.zip
mkdir -p assets gen
cp -r $C/assets/. ../src/main/assets/. assets
aapt2 link -I dependency/android-all-14-robolectric-10818077.jar --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
  $R -R cap.zip -R app.zip -A assets -o app.apk --java gen --custom-package com.getcapacitor.android --extra-packages ${P#:}
