#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path (target/classes)
# and compiles the app's resources together with theirs into R classes and target/resources.ap_ (Debian's aapt).
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/generated-sources/r
mkdir -p $t/aars $t/aar-classes $t/classes $t/generated-sources/r
res=()
pkgs=cn.lorrovel.dialog
for aar in $t/aar-files/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aars/$n
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -d $t/aar-classes || [ $? = 11 ]
    done
    # AndroidX res clashes with the support library's: keep it out of aapt
    case $n in androidx.*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
cp -r $t/aar-classes/. $t/classes/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --custom-package cn.lorrovel.htwatch --extra-packages "$pkgs" -F $t/resources.ap_
