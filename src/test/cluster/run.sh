#!/usr/bin/env bash
# Cluster test, run as root from the project root once target/ is built: partitions the sample, splits it over two
# workers, runs the master, the workers and the client each in its own network namespace (10.77.0.0/24, reachable only
# from those namespaces, joined by a bridge that has no address), sends q1, q4, q2 and q5, and checks the client's rows.
set -u
ROOT=$PWD; CP=${CP:-$ROOT/target/pqdag.jar:$ROOT/target/lib/*}; DB=sample; NET=10.77.0; BR=pqdagbr0
W=$(mktemp -d /tmp/pqdag-cluster.XXXXXX)
declare -A ADDR=([master]=$NET.1 [worker1]=$NET.11 [worker2]=$NET.12 [client]=$NET.100)
PIDS=(); passed=0; failed=0
net_down() { for n in "${!ADDR[@]}"; do ip link del "pq-$n"; ip netns del "pqdag-$n"; done 2>/dev/null; ip link del $BR 2>/dev/null; }
cleanup() {
	for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null; timeout 10 tail --pid="$p" -f /dev/null; kill -9 "$p" 2>/dev/null; done
	net_down; rm -rf "$W"
}
trap cleanup EXIT; trap 'exit 1' INT TERM
start() { (cd "$W/$1" && exec ip netns exec "pqdag-$1" java -cp "$CP" "${@:2}") > "$W/$1.log" 2>&1 & PIDS+=($!); }

# 1. The database: the jobs.md sample, partitioned
mkdir -p "$W/part"; cd "$W/part"
cat > sample.nt <<'NT'
<http://ex.org/city/paris> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/City> .
<http://ex.org/city/paris> <http://ex.org/name> "Paris" .
<http://ex.org/city/paris> <http://ex.org/population> "2148000"^^<http://www.w3.org/2001/XMLSchema#long> .
<http://ex.org/city/paris> <http://www.opengis.net/ont/geosparql#asWKT> "POINT(2.35 48.85)"^^<http://www.opengis.net/ont/geosparql#wktLiteral> .
<http://ex.org/city/paris> <http://ex.org/twinnedWith> <http://ex.org/city/rome> .
<http://ex.org/city/lyon> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/City> .
<http://ex.org/city/lyon> <http://ex.org/name> "Lyon" .
<http://ex.org/city/lyon> <http://ex.org/population> "513000"^^<http://www.w3.org/2001/XMLSchema#long> .
<http://ex.org/city/lyon> <http://www.opengis.net/ont/geosparql#asWKT> "POINT(4.83 45.76)"^^<http://www.opengis.net/ont/geosparql#wktLiteral> .
<http://ex.org/city/rome> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/City> .
<http://ex.org/city/rome> <http://ex.org/name> "Roma"@it .
<http://ex.org/city/rome> <http://www.opengis.net/ont/geosparql#asWKT> "POLYGON((12.4 41.8, 12.6 41.8, 12.6 42.0, 12.4 42.0, 12.4 41.8))"^^<http://www.opengis.net/ont/geosparql#wktLiteral> .
NT
printf '%s\tstring\tstring\n' '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>' '<http://ex.org/name>' \
	'<http://www.opengis.net/ont/geosparql#asWKT>' '<http://ex.org/twinnedWith>' > sample.schema
printf '<http://ex.org/population>\tlong\tstring\n' >> sample.schema
timeout 120 java -cp "$CP" fr.obdenia.qdag.partitionner.principal.App sample out 1000 1000 > part.log 2>&1 \
	|| { cat part.log; echo "partitioning failed"; echo "0 passed, 1 failed"; exit 1; }
R=$W/part/out/results

# 2. The nodes: a working directory each (conf/config.properties) and a conf folder pq/ (master, workers, data/sample/).
# Segment 2 holds paris's star (twinnedWith), segment 3 rome's: on different workers, so q4 shuffles between them.
SEGS=([1]="1 2 4 6 8" [2]="3 5 7")
for n in "${!ADDR[@]}"; do
	mkdir -p "$W/$n/conf" "$W/$n/pq/data/$DB"
	sed "s/^DB_DEFAULT=.*/DB_DEFAULT=$DB/" "$ROOT/conf/config.properties" > "$W/$n/conf/config.properties"
	echo $NET.1 > "$W/$n/pq/master"; printf '%s\n' $NET.11 $NET.12 > "$W/$n/pq/workers"
done
cp "$R"/{predicates.txt,spo_index.txt,ops_index.txt} "$W/master/pq/data/$DB/"
for i in 1 2; do
	d=$W/worker$i/pq/data/$DB
	cp "$R"/{0.dic,dic_0,dic_sp,predicates.txt,spo_index.txt,ops_index.txt,db.stat.stat} "$d/"
	for sg in ${SEGS[$i]}; do cp "$R/$sg.data" "$R/$sg.schema" "$d/"; echo "$sg" >> "$d/affectation"; printf '%s\t%s\n' "$sg" $((i-1)) >> "$W/master/pq/data/$DB/global_affectation.txt"; done
done

# 3. The network: one namespace per node, a veth pair each, all on one bridge
net_down; ip link add $BR type bridge && ip link set $BR up || { echo "0 passed, 1 failed"; exit 1; }
for n in "${!ADDR[@]}"; do
	ip netns add "pqdag-$n" && ip link add "pq-$n" type veth peer name eth0 netns "pqdag-$n" \
		&& ip link set "pq-$n" master $BR up && ip -n "pqdag-$n" addr add "${ADDR[$n]}/24" dev eth0 \
		&& ip -n "pqdag-$n" link set eth0 up && ip -n "pqdag-$n" link set lo up || { echo "0 passed, 1 failed"; exit 1; }
done

# 4. Start the master, then the workers; wait (bounded) until the master has every worker's segments
wait_for() { for _ in $(seq 60); do "$@" && return 0; sleep 1; done; echo "timeout: $*"; return 1; }
listening() { ip netns exec "pqdag-$1" ss -ltnH "sport = :$2" | grep -q .; }
fail() { echo "$1"; tail -n 40 "$W"/*.log; echo "$passed passed, $((failed+1)) failed"; exit 1; }
start master com.jaldabex.pqdag.net.core.PqdagMaster "$W/master/pq"
wait_for listening master 50000 || fail "the master does not listen"
for i in 1 2; do
	start worker$i com.jaldabex.pqdag.net.core.PqdagWorker "$W/worker$i/pq"
done
wait_for grep -q "Broadcast segments" "$W/master.log" || fail "the workers did not register"

# 5. The queries: the client's rows must be the local client's
query() { # name, expected rows (sorted, one a line); the query text on stdin
	cat > "$W/client/$1.txt"
	(cd "$W/client" && timeout 60 ip netns exec pqdag-client java -cp "$CP" com.jaldabex.pqdag.client.PqdagClient $NET.1 "$1.txt" 0) > "$W/$1.out" 2>&1
	grep -v -e '^Socket closed:' -e '^Execution time:' -e '^Server Socket Closed' -e '^Nb result:' "$W/$1.out" | sort > "$W/$1.rows"
	if [ "$(cat "$W/$1.rows")" = "$2" ]; then passed=$((passed+1)); echo "$1: ok"
	else failed=$((failed+1)); echo "$1: FAILED, expected:"; echo "$2"; echo "got:"; cat "$W/$1.out"; fi
}
query q1 $'<http://ex.org/city/lyon>|Lyon|\n<http://ex.org/city/paris>|Paris|\n<http://ex.org/city/rome>|Roma|' <<'Q'
SELECT ?c ?n WHERE
{
?c <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/City> .
?c <http://ex.org/name> ?n .
}
Q
query q4 '<http://ex.org/city/paris> [1]' <<'Q'
SELECT ?c count(?t) WHERE
{
?c <http://ex.org/twinnedWith> ?t .
?t <http://ex.org/name> "Roma" .
}
GROUP BY ?c;
Q
# a next query in the same master: a filter and an ordering
query q2 '<http://ex.org/city/lyon>,Lyon,513000' <<'Q'
SELECT ?c ?n ?p WHERE
{
?c <http://ex.org/name> ?n .
?c <http://ex.org/population> ?p .
}
FILTER ?n matches "L*" and ?p > 100000;
ORDER BY ?p desc;
Q
# a spatial and a string filter on one star
query q5 '<http://ex.org/city/paris>|POINT (2.35 48.85)|Paris|' <<'Q'
SELECT ?c ?g ?n WHERE
{
?c <http://www.opengis.net/ont/geosparql#asWKT> ?g .
?c <http://ex.org/name> ?n .
}
FILTER ?g INTERSECTS "POLYGON((2 40, 13 40, 13 49, 2 49, 2 40))" and ?n matches "P*";
Q
if grep -q 'Chuk received from' "$W"/worker*.log; then passed=$((passed+1)); echo "q4 shuffle between the workers: ok"
else failed=$((failed+1)); echo "q4 shuffle between the workers: FAILED (no chunk received)"; fi
[ $failed -eq 0 ] || tail -n 40 "$W"/*.log
echo "$passed passed, $failed failed"
[ $failed -eq 0 ]
