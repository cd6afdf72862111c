#!/usr/bin/env bash
# Packages src/main/res with aapt so that every resource gets exactly the id that R.java names
# (first writes target/public-res/values/public.xml from R.java, then runs aapt into target/resources.ap_),
# and unpacks the classes of the AARs that the build copied to target/aar.
set -eu
cd "$(dirname "$0")/.."
res=src/main/res; out=target/public-res/values
mkdir -p "$out"
{
  # the resources src/main/res defines, as "type R-name real-name"
  for f in "$res"/*/*; do
    d=$(basename "$(dirname "$f")"); t=${d%%-*}; n=$(basename "$f"); n=${n%%.*}
    [ "$t" = values ] || echo "$t $n $n"
  done
  cat "$res"/values*/*.xml | grep -o '<[a-z-]* name="[^"]*"' |
    sed -E 's/<([a-z-]+) name="([^"]*)"/\1 \2/' |
    awk '{ t = $1; if (t ~ /array/) t = "array"; r = $2; gsub(/\./, "_", r); print t, r, $2 }'
} | sort -u > target/defined-res.txt
awk 'NR == FNR { have[$1 " " $2] = $3; next }
  /public static final class/ { type = $5 }
  /public static final int/ {
    name = $5; id = $7; sub(/;/, "", id)
    if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n<public type=\"id\" name=\"%s\" id=\"%s\"/>\n", name, name, id
    else if ((type " " name) in have) printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, have[type " " name], id
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" } END { print "</resources>" }' \
  target/defined-res.txt src/main/java/com/selvovel/R.java > "$out/public.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$res" -S target/public-res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# the classes of the AARs that dependency:copy put in target/aar: support-compat ships with the app,
# the test monitor goes on the test class path
mkdir -p target/classes
unzip -p target/aar/support-compat-28.0.0.aar classes.jar > target/aar/support-compat.jar
unzip -qo target/aar/support-compat.jar -d target/classes -x 'META-INF/*'
unzip -p target/aar/monitor-1.8.0.aar classes.jar > target/aar/monitor.jar
