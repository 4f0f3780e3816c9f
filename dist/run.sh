#!/bin/sh
# Starts the program in its folder under the host stand-in (lib/stubs.jar, a Java agent).
# Java 17: the system class loader must be a URLClassLoader that plugin jars can be added to.
# Jython scans the class path for packages (so Python plugins see the plugin API), its cache in temp/.
cd "$(dirname "$0")" || exit 1
exec java -javaagent:lib/stubs.jar \
  -Dpython.cachedir.skip=false -Dpython.cachedir="$PWD/temp/cachedir" \
  -Djava.system.class.loader=cz.renvelin.pixelman.jmpxloader.SystemClassLoader \
  --add-opens java.base/java.net=ALL-UNNAMED \
  -cp 'lib/*' cz.renvelin.pixelman.jmpxloader.Main "$@"
