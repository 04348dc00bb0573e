/*
 * Supplies the partitioner's file helpers: reading separator-split text into maps, writing sorted
 * sets as one-entry-per-line chunk files, building and loading sparse line-range indexes over
 * sorted files, looking keys up through those indexes, and an external merge sort. The index
 * helpers work as a chain: create_index_file records a key range and a line range per chunk of a
 * sorted file, load_index_spo_ops reads those ranges back numbered from 1, getIndexEntry picks a
 * chunk for a key, and get_string_entry_map reads only that chunk's lines. The merge sort spills
 * sorted chunks through write_intermediate_result_s_o_set and merges them with Pointer cursors.
 */
package fr.obdenia.qdag.partitionner.principal;

import fr.obdenia.qdag.partitionner.entities.IndexEntry;
import fr.obdenia.qdag.partitionner.entities.Pointer;
import fr.obdenia.qdag.partitionner.entities.StringEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** The helpers of App: intermediate files, sparse indexes, external merge sort, progress. */
public class Utilities {

    /**
     * Adds only regular files directly inside folder; subfolders are not walked, and the order is
     * the one listFiles returns.
     */
    public static void listFilesForFolder(File folder, List<String> files_list) {
        for (File file : folder.listFiles()) {
            if (file.isFile())
                files_list.add(file.getPath());
        }
    }

    /**
     * Returns i plus one and prints that count whenever it is a multiple of max_size, e.g. i = 999
     * and max_size = 1000 prints 1000; max_size must not be zero, since i % 0 throws
     * ArithmeticException.
     */
    public static int print_progression(int i, int max_size) {
        i++;
        if (i % max_size == 0)
            System.out.println("Lines processed: " + i);
        return i;
    }

    public static List<String> getLinesList(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            return br.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Lines with fewer columns than the larger of the two indexes are skipped, and for a repeated
     * key the later line wins; separator is a regex for String.split, so a character such as |
     * must be escaped.
     */
    public static HashMap<String, String> read_string_string_map(String file, String separator, int key_column, int value_column) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String line : getLinesList(file)) {
            String[] array = line.split(separator);
            if (array.length > Math.max(key_column, value_column))
                map.put(array[key_column], array[value_column]);
        }
        return map;
    }

    /**
     * The TreeMap keeps keys in ascending numeric order; a key that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static Map<Integer, String> read_int_string_map(String file, String separator, int key_column, int value_column) {
        Map<Integer, String> map = new TreeMap<Integer, String>();
        for (Map.Entry<String, String> entry : read_string_string_map(file, separator, key_column, value_column).entrySet())
            map.put(Integer.parseInt(entry.getKey()), entry.getValue());
        return map;
    }

    /**
     * Strips one pair of surrounding double quotes, so "ab" with its quotes becomes ab, while a
     * single quote character is returned unchanged because the length must exceed 1.
     */
    public static String trim_quotations(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    public static void write_intermediate_result_string_map(int file_nb, TreeSet<String> set, String main_directory) throws IOException {
        // The target is main_directory + //tmp//string//<file_nb>.txt, and that directory must
        // already exist because FileWriter does not create it.
        write_intermediate_result_s_o_set(file_nb, set, main_directory.concat("//tmp//string//"));
    }

    public static void write_intermediate_result_s_o_set(int file_nb, TreeSet<String> set, String directory) throws IOException {
        // The file name is directory + file_nb + .txt, so a prefix such as name_ gives name_0.txt;
        // entries are written in the set's sorted order, one per line.
        BufferedWriter bw = new BufferedWriter(new FileWriter(directory + file_nb + ".txt"));
        for (String s : set)
            bw.write(s.concat("\n"));
        bw.close();
    }

    /**
     * An empty map counts as all empty, which ends the merge loop at once when no chunk was
     * written.
     */
    public static boolean areAllEmpty(HashMap<Integer, Pointer> map) {
        for (Pointer p : map.values()) {
            if (!p.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Writes each line exactly as given, adding no separator, so the lines must carry their own
     * line ends.
     */
    public static void saveSet(Set<String> lines, BufferedWriter bw) throws IOException {
        for (String line : lines)
            bw.write(line);
    }

    /**
     * Joins with tabs in the set's iteration order, e.g. a TreeSet holding 3 and 1 gives 1, a tab,
     * then 3.
     */
    public static String getStringFromIntSet(Set<Integer> set) {
        return set.stream().map(String::valueOf).collect(Collectors.joining("\t"));
    }

    // id;predicates;nb_triples;nb_datastars, ids counted from first_id
    public static void saveSegmentMap(Map<String, Integer> segment_map, String file, int first_id, Map<String, Integer> datastar_map) {
        // Keys are written in sorted order through the TreeSet, and first_id goes up by one per
        // key: first_id 10 with keys a and b writes ids 10 and 11.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            for (String key : new TreeSet<String>(segment_map.keySet()))
                bw.write((first_id++) + ";" + key + ";" + segment_map.get(key) + ";" + datastar_map.get(key) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // string -> id of the lines of string_index.txt (string\tid) whose string is in [lowest, highest]
    public static Map<String, String> get_map_string(String file, String lowest, String highest) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            // The file must be sorted on its first column, since the loop stops at the first
            // string above highest; both bounds are inclusive.
            while ((line = br.readLine()) != null) {
                String[] array = line.split("\t");
                if (array[0].compareTo(highest) > 0)
                    break;
                if (array[0].compareTo(lowest) >= 0)
                    map.put(array[0], array[1]);
            }
        }
        return map;
    }

    // head lines: string\ttype\tsegment id, then the string id (0 for a value that is not a string)
    public static void saveArrayList_wMap(ArrayList<String> lines, BufferedWriter bw, Map<String, String> string_map) throws IOException {
        // The lookup key is the first tab column of the line; a line with no entry in string_map
        // gets 0.
        for (String line : lines)
            bw.write(line + "\t" + string_map.getOrDefault(line.split("\t")[0], "0") + "\n");
    }

    public static void create_index_file_string(String file, int step, String saved_file) throws IOException {
        create_index_file(file, step, saved_file, 1);
    }

    public static void create_index_file_spo_ops(String file, int step, String saved_file) throws IOException {
        create_index_file(file, step, saved_file, 2);
    }

    // sparse index, one line per chunk of step lines: lowest key\thighest key\tfirst line\tlast line (lines counted from 1)
    static void create_index_file(String file, int step, String saved_file, int key_columns) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        BufferedWriter bw = new BufferedWriter(new FileWriter(saved_file));
        String line, lowest = null, highest = null;
        int line_nb = 0, first_line = 0;
        while ((line = br.readLine()) != null) {
            String[] array = line.split("\t");
            // With key_columns 2 the key is the first two columns joined by a tab; the latest
            // line's key becomes the chunk's highest, which holds only if the file is sorted.
            highest = key_columns == 1 ? array[0] : array[0].concat("\t").concat(array[1]);
            // lowest is null at the start of each chunk, so the chunk's first line sets its lowest
            // key and first line number.
            if (lowest == null) {
                lowest = highest;
                first_line = line_nb + 1;
            }
            // Closes a chunk every step lines: with step 3 and 7 lines it writes ranges 1-3 and
            // 4-6 here, and 7-7 after the loop.
            if (++line_nb % step == 0) {
                bw.write(lowest + "\t" + highest + "\t" + first_line + "\t" + line_nb + "\n");
                lowest = null;
            }
        }
        // Writes the last partial chunk; when the line count is a multiple of step, lowest is
        // already null and nothing more is written, and an empty file gives an empty index.
        if (lowest != null)
            bw.write(lowest + "\t" + highest + "\t" + first_line + "\t" + line_nb + "\n");
        br.close();
        bw.close();
    }

    // chunk number (from 1) -> entry of a string_spo_index.txt / string_ops_index.txt file
    public static Map<Integer, IndexEntry> load_index_spo_ops(String file) {
        Map<Integer, IndexEntry> map = new TreeMap<Integer, IndexEntry>();
        for (String line : getLinesList(file)) {
            String[] a = line.split("\t");
            // Six columns are expected: two key columns each for the lowest and highest keys, then
            // the first and last line numbers; chunks are numbered from 1 in file order through
            // map.size() + 1.
            map.put(map.size() + 1, new IndexEntry(a[0] + "\t" + a[1], a[2] + "\t" + a[3], Integer.parseInt(a[4]), Integer.parseInt(a[5])));
        }
        return map;
    }

    // chunk whose [lowest, highest] holds the key, 0 if none
    public static Integer getIndexEntry(String key, Map<Integer, IndexEntry> index_map) {
        // Scans chunks in ascending number and returns the first that holds the key; 0 can mean
        // not found because chunk numbers start at 1.
        for (Map.Entry<Integer, IndexEntry> entry : index_map.entrySet()) {
            if (entry.getValue().stringBelongtoThisEntry(key))
                return entry.getKey();
        }
        return 0;
    }

    // (string id, segment id) of the keys (string\ttype) found in the lines of the chunk of a head file
    public static Map<String, StringEntry> get_string_entry_map(String file, IndexEntry entry, TreeSet<String> keys) {
        Map<String, StringEntry> map = new HashMap<String, StringEntry>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            // Reading stops after the chunk's last line; lines before its first line are read but
            // skipped by the lower line check.
            for (int line_nb = 1; (line = br.readLine()) != null && line_nb <= entry.getHighest_lineNb(); line_nb++) {
                String[] a = line.split("\t");
                // Column 3, the string id, is the first constructor argument and column 2, the
                // segment id, the second, following the head line layout.
                if (line_nb >= entry.getLowest_lineNb() && keys.contains(a[0] + "\t" + a[1]))
                    map.put(a[0] + "\t" + a[1], new StringEntry(Integer.parseInt(a[3]), Integer.parseInt(a[2])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return map;
    }

    // sorts a results file on its leading id (Comp) and drops duplicate lines: sorted chunks of max_lines, then a k-way merge
    public static void external_merge_sort(BufferedReader br, FileReader fileReader, String name, int max_lines, String type) throws IOException {
        // The separator handed to Comp is a space for type data and a tab for any other type.
        Comp comp = new Comp(type.equals("data") ? " " : "\t");
        HashMap<Integer, Pointer> map = new HashMap<Integer, Pointer>();
        // The TreeSet keeps each chunk sorted and does not add a line the comparator rates equal
        // to one it already holds.
        TreeSet<String> set = new TreeSet<String>(comp);
        String line = br.readLine();
        // The loop runs once more after input ends, to flush the last partial chunk: with
        // max_lines 2 and five lines, chunks 0 and 1 get two lines and chunk 2 the last one, while
        // an empty input writes no chunk and leaves an empty output file.
        while (line != null || !set.isEmpty()) {
            if (line != null)
                set.add(line);
            if (line == null || set.size() == max_lines) {
                // Chunk numbers 0, 1, 2 and so on come from the map size, and each new Pointer
                // reads its file's first line at once.
                int chunk = map.size();
                write_intermediate_result_s_o_set(chunk, set, name + "_");
                map.put(chunk, new Pointer(name + "_" + chunk + ".txt"));
                set.clear();
            }
            line = line == null ? null : br.readLine();
        }
        br.close();
        BufferedWriter bw = new BufferedWriter(new FileWriter(name));
        String last = null;
        // Each pass scans every cursor for the smallest current line under the same comparator and
        // writes it.
        while (!areAllEmpty(map)) {
            Pointer lowest = null;
            for (Pointer p : map.values()) {
                if (!p.isEmpty() && (lowest == null || comp.compare(p.getLastString(), lowest.getLastString()) < 0))
                    lowest = p;
            }
            // Only a line equal to the previous output line is skipped, so duplicates from
            // different chunks are dropped when the merge emits them one after the other.
            if (!lowest.getLastString().equals(last))
                bw.write(lowest.getLastString().concat("\n"));
            last = lowest.getLastString();
            lowest.advance();
        }
        bw.close();
        // Every Pointer has reached its end and closed its reader by this point, so the chunk
        // files can be deleted.
        for (Integer i : map.keySet())
            new File(name + "_" + i + ".txt").delete();
    }
}
