#!/usr/bin/env bash
# Fetches the Eclipse 4.26 bundles that the plug-in builds, tests and runs on from Maven Central into
# eclipse/plugins (git-ignored; platform.target points Tycho there), re-packing as bundles the few
# that 4.26 requires under names Maven Central does not publish.
#   bash eclipse.sh                   fetch only
#   bash eclipse.sh test              fetch, then build the plug-in and run its tests in the workbench
#   bash eclipse.sh run [WORKSPACE]   fetch, then start the IDE with the plug-in built in target/
set -eu
cd "$(dirname "$0")"
dir=$PWD/eclipse
platform="osgi:3.18.200 swt:3.122.0 swt.gtk.linux.$(uname -m):3.122.0 compare:3.8.500 compare.core:3.7.100
 core.commands:3.10.300 core.contenttype:3.8.200 core.databinding:1.11.200 core.databinding.observable:1.12.100
 core.databinding.property:1.9.100 core.expressions:3.8.200 core.filebuffers:3.7.200 core.filesystem:1.9.500
 core.jobs:3.13.200 core.net:1.4.0 core.resources:3.18.100 core.runtime:3.26.100 core.variables:3.5.100
 debug.core:3.20.0 debug.ui:3.17.100 e4.core.commands:1.0.300 e4.core.contexts:1.11.0 e4.core.di:1.8.300
 e4.core.di.annotations:1.7.200 e4.core.di.extensions:0.17.200 e4.core.di.extensions.supplier:0.16.400
 e4.core.services:2.3.400 e4.emf.xpath:0.3.100 e4.ui.bindings:0.13.200 e4.ui.css.core:0.13.400
 e4.ui.css.swt:0.14.700 e4.ui.css.swt.theme:0.13.200 e4.ui.di:1.4.100 e4.ui.dialogs:1.3.400 e4.ui.ide:3.16.200
 e4.ui.model.workbench:2.2.300 e4.ui.services:1.5.100 e4.ui.widgets:1.3.100 e4.ui.workbench:1.14.0
 e4.ui.workbench.addons.swt:1.4.500 e4.ui.workbench.renderers.swt:0.15.700 e4.ui.workbench.swt:0.16.700
 e4.ui.workbench3:0.16.100 equinox.app:1.6.200 equinox.bidi:1.4.200 equinox.common:3.17.0 equinox.event:1.6.100
 equinox.launcher:1.6.400 equinox.p2.artifact.repository:1.4.600 equinox.p2.core:2.9.200
 equinox.p2.engine:2.7.500 equinox.p2.jarprocessor:1.2.300 equinox.p2.metadata:2.6.300
 equinox.p2.metadata.repository:1.4.100 equinox.p2.repository:2.6.300 equinox.preferences:3.10.100
 equinox.registry:3.11.200 equinox.security:1.3.1000 help:3.9.100 jface:3.28.0 jface.databinding:1.14.0
 jface.text:3.22.0 ltk.core.refactoring:3.13.0 ltk.ui.refactoring:3.12.200 search:3.14.300 team.core:3.9.600
 team.ui:3.9.500 text:3.12.300 ui:3.201.200 ui.console:3.11.400 ui.editors:3.14.400 ui.forms:3.11.500
 ui.ide:3.20.0 ui.ide.application:1.4.600 ui.navigator:3.10.400 ui.navigator.resources:3.8.500
 ui.views:3.11.300 ui.views.properties.tabbed:3.9.300 ui.workbench:3.127.0 ui.workbench.texteditor:3.16.600
 urischeme:1.2.200"
others="org.eclipse.jdt:org.eclipse.jdt.core:3.32.0 org.eclipse.jdt:org.eclipse.jdt.core.manipulation:1.17.0
 org.eclipse.jdt:org.eclipse.jdt.debug:3.20.0 org.eclipse.jdt:org.eclipse.jdt.launching:3.19.800
 org.eclipse.jdt:org.eclipse.jdt.ui:3.27.100 org.eclipse.emf:org.eclipse.emf.common:2.27.0
 org.eclipse.emf:org.eclipse.emf.ecore:2.29.0 org.eclipse.emf:org.eclipse.emf.ecore.change:2.14.0
 org.eclipse.emf:org.eclipse.emf.ecore.xmi:2.17.0 org.apache.felix:org.apache.felix.scr:2.2.4
 org.osgi:org.osgi.service.component:1.5.0 org.osgi:org.osgi.service.event:1.4.1
 org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.util.function:1.2.0 org.osgi:org.osgi.util.promise:1.2.0
 com.ibm.icu:icu4j:72.1 jakarta.inject:jakarta.inject-api:1.0.5 net.java.dev.jna:jna:5.12.1
 net.java.dev.jna:jna-platform:5.12.1 org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcprov-jdk18on:1.72
 org.tukaani:xz:1.9 org.eclipse.birt.runtime:org.w3c.css.sac:1.3.1.v200903091627"
# re-packed below, fetched into eclipse/repack
repacked="jakarta.annotation:jakarta.annotation-api:1.3.5 org.apache.xmlgraphics:batik-css:1.16
 org.apache.xmlgraphics:batik-util:1.16 org.apache.xmlgraphics:batik-i18n:1.16
 org.apache.xmlgraphics:batik-constants:1.16 org.apache.xmlgraphics:batik-shared-resources:1.16
 org.apache.xmlgraphics:xmlgraphics-commons:2.8 commons-jxpath:commons-jxpath:1.3 junit:junit:4.13.2
 org.hamcrest:hamcrest-core:1.3"

items() { # $1 = folder, then group:artifact:version
	local out=$1; shift
	for a; do
		IFS=: read -r g id v <<<"$a"
		echo "<artifactItem><groupId>$g</groupId><artifactId>$id</artifactId><version>$v</version><outputDirectory>$out</outputDirectory></artifactItem>"
	done
}

repack() { # $1 = bundle name, $2 = version, then jars of eclipse/repack: one bundle exporting all their packages
	local name=$1 version=$2 tmp=$dir/repack/$1; shift 2
	rm -rf "$tmp" && mkdir -p "$tmp"
	for j; do (cd "$tmp" && jar xf "$dir/repack/$j"); done
	rm -f "$tmp/META-INF/MANIFEST.MF"
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\n' "$name"
		printf 'Bundle-Version: %s\nDynamicImport-Package: *\nExport-Package: \n' "$version"
		(cd "$tmp" && find . -name '*.class') | sed 's|^\./||; s|/[^/]*$||' | sort -u | tr / . |
			sed "s/.*/ &;version=$version,/; \$s/,\$//"
	} >"$dir/repack/$name.mf"
	jar cfm "$dir/plugins/$name-$version.jar" "$dir/repack/$name.mf" -C "$tmp" .
}

fetch() {
	local bundles list
	bundles=$(for a in $platform; do echo "org.eclipse.platform:org.eclipse.$a"; done; echo $others)
	list="$bundles $repacked"
	[ "$(cat "$dir/fetched" 2>/dev/null)" != "$list" ] || return 0
	rm -rf "$dir/plugins" "$dir/repack" && mkdir -p "$dir/plugins"
	cat >"$dir/fetch-pom.xml" <<-EOF
		<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId>
		<version>1</version><packaging>pom</packaging><build><plugins><plugin>
		<artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration><artifactItems>
		$(items "$dir/plugins" $bundles)
		$(items "$dir/repack" $repacked)
		</artifactItems></configuration></plugin></plugins></build></project>
	EOF
	mvn -B -q -f "$dir/fetch-pom.xml" dependency:copy
	repack javax.annotation 1.3.5 jakarta.annotation-api-1.3.5.jar
	repack org.apache.batik.css 1.16.0 batik-{css,util,i18n,constants,shared-resources}-1.16.jar xmlgraphics-commons-2.8.jar
	repack org.apache.commons.jxpath 1.3.0 commons-jxpath-1.3.jar
	repack org.junit 4.13.2 junit-4.13.2.jar
	repack org.hamcrest.core 1.3.0 hamcrest-core-1.3.jar
	echo "$list" >"$dir/fetched"
}

fetch
case "${1:-}" in
test) mvn -B verify ;;
run)
	bundles=$(for j in "$dir"/plugins/*.jar target/com.milefen.plugin.androiduiutil-*.jar; do
		case $j in
		*/org.eclipse.osgi-* | *_test_fragment_*) continue ;;
		*/org.apache.felix.scr-* | */org.eclipse.equinox.common-* | */org.eclipse.equinox.event-*) s=@2:start ;;
		*/org.eclipse.core.runtime-*) s=@start ;;
		*) s= ;;
		esac
		echo "reference:file:$(realpath "$j")$s"
	done | paste -sd,)
	mkdir -p "$dir/configuration"
	printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
		"$bundles" >"$dir/configuration/config.ini"
	exec java -jar "$dir"/plugins/org.eclipse.osgi-*.jar -configuration "$dir/configuration" \
		-data "${2:-$dir/workspace}" -clean -perspective org.eclipse.jdt.ui.JavaPerspective
	;;
esac
