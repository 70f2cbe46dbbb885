#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes), compiles the app's resources and theirs
# with Debian's aapt into R sources and a resource package, tells Robolectric where that package
# is, and makes the certificate of the API stand-in (stubs/api).
# Usage: build-resources.sh BASEDIR TARGETDIR
set -euo pipefail
base=$1
target=$2
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$work/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$target/classes"
	fi
	if [ -d "$dir/res" ]; then
		# aapt 1 refuses <id name=…/> tags and a format on android: attributes.
		find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
			-e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
			-e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
		# Forward @id references in the AAR's layouts resolve once its ids are declared.
		mkdir -p "$dir/ids/values"
		{
			echo '<resources>'
			awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt"
			echo '</resources>'
		} >"$dir/ids/values/ids.xml"
		res_args+=(-S "$dir/res" -S "$dir/ids")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	"${res_args[@]}" \
	-A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$gen" \
	-F "$target/resources.ap_"

cat >"$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=at.valronix.android
EOF

# The API stand-in's key and the trust store that the app's JVM is pointed at.
keys=$target/stub-api
if [ ! -f "$keys/truststore.p12" ]; then
	mkdir -p "$keys"
	keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=api.hotspot-status.example -ext SAN=dns:api.hotspot-status.example \
		-keystore "$keys/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
	keytool -exportcert -alias api -keystore "$keys/keystore.p12" -storepass changeit -file "$keys/api.cer"
	keytool -importcert -noprompt -alias api -file "$keys/api.cer" \
		-keystore "$keys/truststore.p12" -storetype PKCS12 -storepass changeit
fi
