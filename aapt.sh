# Unpacks the AARs onto the class path and makes R from the app's and their resources.
set -e
cd target
P=core.app.common
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    S="$S -S $d/res" P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
sed -i 's/<id name/<item type="id" name/' aar/*/res/values/values.xml
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J r --extra-packages $P
javac -d classes $(find r -name R.java)
