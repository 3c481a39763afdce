#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs (classes into target/classes),
# makes R for the app and every library package and the binary resource package with aapt, and
# writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	# Robolectric's own AARs (androidx.test) belong to the tests only.
	classes=$target/classes
	case $(basename "$aar") in androidx.test.*) classes=$target/test-classes ;; esac
	if [ -f "$dir/classes.jar" ]; then
		(cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	--extra-packages "$extra" \
	-I "$framework_res" \
	-A src/main/assets \
	-F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixbetor.soudais
EOF
