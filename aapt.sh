# Unpacks the AARs (classes into target/classes) and links all resources with aapt: target/app.apk, target/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res" packages=com.getcapacitor.android
mkdir -p assets r
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  [ -d $dir/res ] || continue
  res="$res -S $dir/res"
  sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' $dir/res/values/values.xml 2>/dev/null || true
done
cp ../src/main/assets/* $cap/assets/* assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res -A assets --extra-packages $packages -J r -F app.apk
rm r/com/torlerex/app/R.java
