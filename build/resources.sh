#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: takes the classes and resources out of the AARs that
# Maven copied to target/aar, links them with the app's own resources with Debian's aapt2 against
# the API 29 framework, and writes the libraries' R classes and the files Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/flat" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
app_id=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
sed "s/\${applicationId}/$app_id/g" src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

# Classes go beside the app's own; resources of API 30 and up are left out (the framework is 29).
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar-x/$name && mkdir -p "$x"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -x 'res/*-v3?/*' -d "$x" 2>/dev/null ||
        [ $? = 11 ] # some have no res/
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$t/classes"
    if [ -d "$x/res" ]; then
        aapt2 compile --dir "$x/res" -o "$t/flat/$name.zip"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")
        # The first commit holds this one's R.
        [ "$package" = com.google.android.play.corecommon ] || packages+=("$package")
    fi
done

# The framework attributes of API 31 that androidx.core and the manifest use, in a package of
# their own.
mkdir -p "$t/api31/res/values"
echo '<manifest package="android"/>' > "$t/api31/AndroidManifest.xml"
cat > "$t/api31/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$t/api31/AndroidManifest.xml" -S "$t/api31/res" -F "$t/api31.apk"

# Every resource keeps the number that the first commit's R classes give it.
awk -v app="$app_id" '/static final class/ { type = $5 }
    /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
        sub(";", "", $6); print app ":" type "/" name " = " $6 }' \
    src/main/java/zalleren/app/webview/R.java \
    src/main/java/com/google/android/play/corecommon/R.java > "$t/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
overlays=()
for flat in "$t"/flat/*.zip; do
    [ "$flat" = "$t/flat/app.zip" ] || overlays+=(-R "$flat")
done
aapt2 link -o "$t/resources.ap_" --manifest "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$t/api31.apk" \
    --auto-add-overlay "${overlays[@]}" -R "$t/flat/app.zip" --stable-ids "$t/stable-ids.txt" \
    --java "$t/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's code uses the first commit's R.
rm -r "$t/generated-sources/aapt/${app_id//.//}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=zalleren.app.webview
PROPS
