#!/usr/bin/env bash
# All-files compile: compiles every file of src/main/java with the left-out list ignored and prints
# the errors per file (Kotlin first; Java against the Kotlin classes of the last normal build).
# Run from the project root after a normal build: bash build/all-files.sh
# BUILD_DIR=target-x picks another build directory (so that two people can build at once).
set -u
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
mkdir -p "$T"
mvn -q -B compile -Dleft.out=- -Dbuild.dir="$PWD/$T" > "$T/all-files-kotlin.log" 2>&1
kotlin_ok=$?
find src/main/java stubs $T/generated-sources/r -name '*.java' > $T/all-files-java.txt 2>/dev/null
rm -rf $T/all-files-java && mkdir -p $T/all-files-java
javac -nowarn -proc:none -Xmaxerrs 100000 -encoding UTF-8 -d $T/all-files-java \
  -cp "$T/classes:$(cat $T/jar-test.txt)" @$T/all-files-java.txt > $T/all-files-java.log 2>&1
{
  grep -oE 'file://[^ ]+\.kt:[0-9]+' $T/all-files-kotlin.log | sed -E 's#^file://##; s#:[0-9]+$##'
  grep -oE '^[^ ]+\.java:[0-9]+: error' $T/all-files-java.log | sed -E 's#:[0-9]+: error$##'
} | sed -E "s#^$PWD/##; s#^$T/included-src/#src/main/java/#" | sort | uniq -c | sort -rn > $T/all-files-errors.txt
echo "errors per file ($T/all-files-errors.txt; logs $T/all-files-*.log):"
cat $T/all-files-errors.txt
echo "files with errors: $(wc -l < $T/all-files-errors.txt); errors: $(awk '{s+=$1} END {print s+0}' $T/all-files-errors.txt); kotlin step exit: $kotlin_ok"
# leave the mirror as the normal build wants it
python3 build/prepare_android.py build/left-out.txt "$T" > /dev/null
