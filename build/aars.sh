#!/bin/bash
# Unpacks each AAR that Maven copied under <build dir>/aars, puts its classes into <build dir>/classes,
# and has Debian's aapt make com.zenmelor.app.R, the libraries' R classes and the resource table.
set -e
t=${1:-target}; aars=$t/aars; classes=$t/classes; res=''; pkgs=''
mkdir -p $classes $t/generated-sources/r
for a in $(find $aars -name '*.aar' | sort); do
  d=${a%.aar}
  if [ ! -d $d ]; then
    unzip -qo $a -d $d
    # the test-only AAR (androidx.test) goes onto the test class path alone
    case $d in */androidx/test/*) out=$t/test-classes;; *) out=$classes;; esac
    mkdir -p $out
    for j in $d/classes.jar $d/libs/*.jar; do
      if [ -f $j ]; then unzip -qo $j -x 'META-INF/*' -d $out || [ $? = 11 ]; fi
    done
  fi
  if [ -d $d/res ] && [ "${d#*/androidx/test/}" = "$d" ]; then
    res="$res -S $d/res"
    p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
    # com.parse keeps the project's own src/main/java/com/parse/R.java
    [ $p = com.parse ] || pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $classes/resources.ap_ --extra-packages ${pkgs#:}
