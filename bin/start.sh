#!/bin/bash
# Builds the plug-in and its bundle set and starts the workbench (the IDE workbench application) with the
# Report Manager perspective on $DISPLAY.
# Usage: bin/start.sh [workspace-dir [application arguments, e.g. -o <examrm: link>]]
#   env SKIP_BUILD=1    reuse target/ from the last build
#   env APP=<id>        another application, EXTRA_BUNDLES=<jars> more bundles (the workbench tests use both)
set -e
cd "$(dirname "$0")/.."
ROOT=$PWD
[ -n "$SKIP_BUILD" ] || mvn -q -B -DskipTests package
[ -f sql/postgresql.sql ] && bash bin/db.sh
WS=${1:-$(mktemp -d /tmp/rm-workspace.XXXX)}; [ $# -eq 0 ] || shift
RT=$ROOT/target/runtime; CONF=$(mktemp -d /tmp/rm-config.XXXX)
rm -rf $RT; mkdir -p $RT/plugins
# one manifest header, folded to lines of at most 72 bytes
mfline() { echo "$1" | awk '{s=$0; print substr(s,1,70); s=substr(s,71); while (length(s)) {print " " substr(s,1,69); s=substr(s,70)}}'; }
# BIRT runs as its own bundle, as the plug-in expects: its activator (CorePlugin) sets up BIRT's platform on the
# workbench's extension registry. The runtime jar has a bare manifest and one plugin.xml with qualified ids
# (registry format 3.2): it is installed unpacked with a full manifest and that format declared.
birt() {
  d=$RT/plugins/org.eclipse.birt.runtime; mkdir -p $d && unzip -q $1 -x 'BirtSample/*' -d $d
  sed -i '1s|?>|?><?eclipse version="3.2"?>|' $d/plugin.xml
  pkgs=$(unzip -Z1 $1 | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . | paste -sd, -)
  for h in "Manifest-Version: 1.0" "Bundle-ManifestVersion: 2" "Bundle-SymbolicName: org.eclipse.birt.runtime;singleton:=true" \
      "Bundle-Version: 4.4.2" "Bundle-Activator: org.eclipse.birt.core.internal.plugin.CorePlugin" "Bundle-ActivationPolicy: lazy" \
      "Require-Bundle: org.eclipse.core.runtime,org.eclipse.emf.ecore;visibility:=reexport,org.eclipse.emf.ecore.xmi,com.ibm.icu,org.mozilla.javascript;visibility:=reexport,com.lowagie.text,org.w3c.tidy,org.eclipse.datatools.connectivity.oda" \
      "Export-Package: $pkgs" "DynamicImport-Package: *"; do mfline "$h"; done > $d/META-INF/MANIFEST.MF
}
# Bundles: the plug-in, the platform set; jars without an OSGi manifest get one (the batik/xmlgraphics set, Tidy)
# the plug-in is installed unpacked: it reads its stylesheets and templates as files
mkdir $RT/plugins/de.vw.exam.client.report.manager && unzip -q target/de.vw.exam.client.report.manager-*.jar -d $_
[ -z "$EXTRA_BUNDLES" ] || cp $EXTRA_BUNDLES $RT/plugins/
for j in target/bundles/*.jar; do
  case $(basename $j) in org.eclipse.birt.runtime-*) birt $j; continue;; esac
  if unzip -p $j META-INF/MANIFEST.MF 2>/dev/null | grep -q Bundle-SymbolicName; then cp $j $RT/plugins/; continue; fi
  base=$(basename $j .jar); name=${base%-*}; ver=${base##*-}
  case $name in
    batik-*) bsn=org.apache.batik.${name#batik-}; bsn=${bsn//-/.};;
    xmlgraphics-commons) bsn=org.apache.xmlgraphics;;
    xml-apis-ext) bsn=org.w3c.css.sac; ver=1.3.0;;
    Tidy) bsn=org.w3c.tidy; ver=1.0.0;;
    *) continue;;
  esac
  pkgs=$(unzip -Z1 $j | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=\"$ver\"/" | paste -sd, -)
  [ -n "$pkgs" ] || continue
  mkdir -p $RT/tmp; mf=$RT/tmp/$name.mf
  for h in "Bundle-ManifestVersion: 2" "Bundle-SymbolicName: $bsn" "Bundle-Version: $ver" "Export-Package: $pkgs" \
      "DynamicImport-Package: *"; do mfline "$h"; done > $mf
  cp $j $RT/plugins/$name.jar; jar ufm $RT/plugins/$name.jar $mf 2>/dev/null
done
rm -rf $RT/tmp
OSGI=$(ls $RT/plugins/org.eclipse.osgi-*.jar); LAUNCHER=$(ls $RT/plugins/org.eclipse.equinox.launcher-*.jar)
bundles=""
for j in $RT/plugins/*; do
  case $(basename $j) in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s="@2:start";;
    org.eclipse.core.runtime-*) s="@start";;
    *) s="";;
  esac
  bundles="$bundles,reference:file:$j$s"
done
cat > $CONF/config.ini <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.ignoreApp=false
eclipse.application=${APP:-org.eclipse.ui.ide.workbench}
osgi.framework=file:$OSGI
INI
echo "org.eclipse.ui/defaultPerspectiveId=perspective.reportmanager.nonRestricted" > $CONF/customization.ini
echo "workspace: $WS"
# the workbench runs in the reports' time zone: test-log names and links carry the local time of the test bench
export TZ=${TZ:-Europe/Berlin}
exec java ${JAVA_OPTS:--Xmx2g} -Dosgi.framework=file:$OSGI -jar $LAUNCHER -install $RT -configuration $CONF -data $WS \
  -clean -consoleLog -pluginCustomization $CONF/customization.ini "$@"
