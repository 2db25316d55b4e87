#!/usr/bin/env bash
# Resource step of the build (pom.xml runs it in generate-sources): usage resources.sh <project dir> <build dir>.
# Unpacks the AARs that Maven copied, renames the old support-library names in material-dialogs and
# materialprogressbar to androidx, lets Debian's aapt (v1) read the AARs' resources, makes R for the app,
# the shared library and each library package, and the resource package that Robolectric loads, and puts
# the AARs' classes on the compile and test class paths. It also makes the Dropbox stand-in's key store.
set -euo pipefail
BASE=$1
BUILD=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
UNPACKED=$BUILD/aar
mkdir -p "$UNPACKED" "$BUILD/classes" "$BUILD/test-classes/com/android/tools" "$BUILD/generated-sources/r"

JARJAR_RULES="rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.v7.widget.LinearLayoutManager** androidx.recyclerview.widget.LinearLayoutManager@1
rule android.support.v7.widget.GridLayoutManager** androidx.recyclerview.widget.GridLayoutManager@1
rule android.support.v7.widget.** androidx.appcompat.widget.@1
rule android.support.v4.util.** androidx.collection.@1
rule android.support.v4.view.animation.** androidx.core.view.animation.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.v4.graphics.** androidx.core.graphics.@1
rule android.support.annotation.** androidx.annotation.@1"

# unpack <aar> <classes dir>: once per AAR, then its classes.jar and libs/*.jar into the classes dir
unpack() {
	local aar=$1 classes=$2 name dir jar
	name=$(basename "$aar" .aar)
	dir=$UNPACKED/$name
	if [ ! -f "$dir/.done" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		case $name in
		core-0.9.6.0|library-1.4.2)
			echo "$JARJAR_RULES" > "$dir/rules.txt"
			java -cp "$BUILD/tools/*" org.pantsbuild.jarjar.Main process "$dir/rules.txt" "$dir/classes.jar" "$dir/classes-androidx.jar"
			mv "$dir/classes-androidx.jar" "$dir/classes.jar"
			{ grep -rl 'android.support' "$dir/res" || true; } | xargs -r sed -i \
				-e 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g' \
				-e 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g'
			;;
		esac
		if [ -d "$dir/res" ]; then
			# aapt2 forms that aapt v1 can't read
			{ grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
				-e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
				-e 's/<attr name="android:lStar" *\/>/<attr format="float" name="android_lStar"\/>/g' \
				-e 's/android:lStar="[^"]*"//g'
		fi
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
		done
		touch "$dir/.done"
	fi
}

resources=()
packages=(com.bravazo.sharedlibrary)
for aar in "$BUILD"/aars/*.aar; do
	unpack "$aar" "$BUILD/classes"
	dir=$UNPACKED/$(basename "$aar" .aar)
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resources+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
# test-only AARs (androidx.test:monitor for Robolectric): classes into the test class path
for aar in "$BUILD"/aars-test/*.aar; do
	[ -f "$BUILD/aars/$(basename "$aar")" ] || unpack "$aar" "$BUILD/test-classes"
done

aapt package -f -m --auto-add-overlay \
	-M "$BASE/src/main/AndroidManifest.xml" \
	-S "$BASE/src/main/res" "${resources[@]}" \
	-I "$FRAMEWORK" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$BUILD/generated-sources/r" \
	-F "$BUILD/resources.ap_"

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.bravazo.dropfolio
EOF

# the Dropbox stand-in's key pair; the test JVM trusts it (pom.xml, surefire's argLine)
if [ ! -f "$BUILD/standin.p12" ]; then
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$BUILD/standin.p12" \
		-storepass changeit -keypass changeit >/dev/null 2>&1
fi
