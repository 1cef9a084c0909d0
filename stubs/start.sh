#!/bin/sh
# Starts the stand-ins of this folder in the background on 127.0.0.1, logs and pids in target/stubs:
# gateway 9001, robot 8099 (files in target/stubs/robot), camera 8081, Baidu 8082, account 8083.
#   stubs/start.sh        start the stand-ins (again, if they run)
#   stubs/start.sh app    then build and run the web application on http://127.0.0.1:8080/
#   stubs/start.sh stop   stop the stand-ins
cd "$(dirname "$0")/.." || exit 1
run=target/stubs
mkdir -p $run
for pidfile in $run/*.pid; do
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null; rm -f "$pidfile"
done
[ "$1" = stop ] && exit 0
start() {
    name=$1; port=$2; shift 2
    /usr/bin/python3 stubs/$name.py $port "$@" > $run/$name.log 2>&1 &
    echo $! > $run/$name.pid
    for i in $(seq 50); do
        grep -q listening $run/$name.log && return 0
        sleep 0.2
    done
    echo "stand-in $name did not start:" >&2; cat $run/$name.log >&2; exit 1
}
start gateway 9001
start robot 8099 $run/robot
start camera 8081
start baidu 8082
start account 8083
echo "stand-ins started"
if [ "$1" = app ]; then
    # ServiceAction's helper programs are looked for in WEB-INF/classes/services of the exploded war
    mkdir -p target/iot-1.0/WEB-INF/classes/services
    cp stubs/services/helper.exe target/iot-1.0/WEB-INF/classes/services/
    PATH="$PWD/stubs/bin:$PATH" exec mvn -B -DskipTests jetty:run-exploded
fi
