/*
 * Turns an N-Triples dump and its predicate schema into segmented files, through static stages
 * that all_procedures runs in a fixed order, each reading files that earlier stages wrote. Data is
 * written as sorted chunks and k-way merged into a string index and into subject-ordered and
 * object-ordered files. Runs of lines per resource in those files are grouped by predicate-id set
 * into segments. Head files map each resource to a segment id, splitting segments past a size
 * limit, and drive batched writing of per-segment .data rows and a .dic dictionary. The static
 * spatial_predicate_id links the predicate stage to the spatial stage.
 */
package fr.obdenia.qdag.partitionner.principal;

import com.jaldabex.pqdag.Spatial.DependencyManager;
import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;
import com.jaldabex.pqdag.Spatial.Entities.Geometry;
import com.jaldabex.pqdag.Spatial.Exceptions.WKTParsingException;

import fr.obdenia.qdag.partitionner.entities.IndexEntry;
import fr.obdenia.qdag.partitionner.entities.Pointer;
import fr.obdenia.qdag.partitionner.entities.SegmentStatistics;
import fr.obdenia.qdag.partitionner.entities.StringEntry;
import fr.obdenia.qdag.partitionner.entities.Triple;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static, and the only mutable shared state is spatial_predicate_id, so the stage
 * methods pass results to each other almost entirely through files under the main directory.
 */
public class App {

    /**
     * Matched with String.contains rather than equality, so any predicate whose text includes this
     * word counts, and the match is case-sensitive.
     */
    private static final String HAS_GEOMETRY_PREDICATE = "hasGeometry";
    private static final String AS_WKT_PREDICATE = "asWKT";
    /**
     * Holds the numeric id, as text, of the predicate whose objects are treated as spatial values.
     * It stays "0" when no predicate matches, and since predicate ids start at 1,
     * generateSpatialFile then selects no lines.
     */
    private static String spatial_predicate_id = "0";
    /**
     * When true, every dictionary line is stored under key "0", so all entries end up in
     * results/0.dic, the file that generate_engine_files loads into the dic_0 database.
     */
    public static final boolean IS_ONE_DIC = true;

    /**
     * Echoes each argument, then runs the whole pipeline and prints its wall-clock duration in
     * milliseconds; an IOException from a stage ends the program.
     */
    public static void main(String[] args) throws IOException {

        for (String arg : args) {
            System.out.println("arg: " + arg);
        }
        long start = System.currentTimeMillis();
        all_procedures(args);
        long end = System.currentTimeMillis();
        long elapsedTime = end - start;
        System.out.println("Elapsed time: " + elapsedTime + " ms");

    }

    public static void test(String file) {
        String pred = "C:\\Users\\user\\Desktop//predicates.txt";
        String spo_file = "C:\\Users\\user\\Desktop//spo_index.txt";
        String ops_file = "C:\\Users\\user\\Desktop//ops_index.txt";
        BufferedReader br = null;
        FileReader fileReader = null;

        int i = 0;

        Map<Integer, List<String>> subject_map = new TreeMap<Integer, List<String>>();
        Map<String, Integer> new_subject_map = new HashMap<String,Integer>();

        try {

            br = new BufferedReader(new FileReader(spo_file));
            String line = "";
            while ((line = br.readLine()) != null) {
                String array[] = line.split(";");
                String preds[] = array[1].split("\t");
                for(int j=0; j<preds.length; j++)
                {

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Reports, for each ops segment whose predicate list contains the given predicate id, how many
     * rows of its results/<id>.data file carry that predicate, printing one "id<TAB>count" line
     * per segment.
     */
    public static void friend_of(String predicate) {
        String f = "D:\\BD\\100\\1m//tmp//ops_index.txt";
        String main_directory = "D:\\BD\\100\\1m";
        Map<Integer, Integer> segment_map = new TreeMap<Integer, Integer>();
        BufferedReader br = null;
        FileReader fileReader = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String s = "";
            while ((s = br.readLine()) != null) {
                // Each index line has the form "id;predicates;..." with tab-separated predicate
                // ids, so the second field is scanned for an exact match.
                String[] arr = s.split(";");
                boolean pred_contains = false;
                for (String p : arr[1].split("\t")) {
                    if (p.equals(predicate)) {
                        pred_contains = true;
                        break;

                    }
                }

                if (pred_contains) {
                    // Matching segments start at 0, so a segment with no data file among the
                    // results still prints, with a count of 0.
                    segment_map.put(Integer.parseInt(arr[0]), 0);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        List<String> files_list = new ArrayList<String>();
        Utilities.listFilesForFolder(new File(main_directory.concat("//results")), files_list);

        br = null;
        fileReader = null;

        for (String name : files_list) {
            // arr[1] is the text after the first dot in the whole path, so that dot must be the
            // extension's. For a path ending in \12.data, arr[1] is "data", and the last
            // backslash-separated part of arr[0] gives key 12.
            String[] arr = name.split("\\.");
            if (arr[1].equals("data")) {
                Integer key = Integer.parseInt(arr[0].split("\\\\")[arr[0].split("\\\\").length - 1]);
                if (segment_map.containsKey(key)) {
                    int i = 0;
                    try {
                        br = new BufferedReader(new FileReader(name));
                        String s = "";
                        while ((s = br.readLine()) != null) {
                            String[] l = s.split(" ");
                            // Data rows are space-separated as "s_id sg2 p o_id sg3 sg4", so field
                            // 2 is the predicate id.
                            if (l[2].equals(predicate)) {
                                i++;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (br != null)
                                br.close();

                            if (fileReader != null)
                                fileReader.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }
                    segment_map.put(key, i);
                }
            }

        }

        // segment_map is a TreeMap, so the lines come out in ascending segment id.
        for (Integer key : segment_map.keySet()) {
            System.out.println(key.toString().concat("\t").concat(segment_map.get(key).toString()));
        }

    }

    /**
     * Runs every stage in dependency order. args[0] is the dataset path without extension, with
     * ".nt" and ".schema" appended to it. args[1] is the working directory, args[2] the line count
     * per sorted chunk and flush, and args[3] the triple count above which a segment is split.
     * With fewer than four arguments this throws ArrayIndexOutOfBoundsException, and a non-integer
     * args[2] or args[3] throws NumberFormatException.
     */
    public static void all_procedures(String[] args) throws IOException {
        String database = args[0] + ".nt";
        String type_schema = args[0] + ".schema";
        String main_directory = args[1];
        // max_size sets the lines per intermediate file in stages 1 to 4, and also the batch and
        // flush sizes of the head and data stages.
        Integer max_size =  Integer.parseInt(args[2].toString());
        // Passed only to create_heads_segment_id, where it is the triple count a segment may reach
        // before new stars of its predicate set go to a fresh id.
        Integer max_size_segment = Integer.parseInt(args[3].toString());

        (new File(main_directory.concat("//tmp"))).mkdirs();
        (new File(main_directory.concat("//results"))).mkdirs();

        // stage 1 - create index of predicates
        create_predicate_index(database, main_directory, max_size);
        // Stage 1 has now written predicate_index.txt and set spatial_predicate_id.
        // generate_predicates_file, just below, joins those ids with the schema's range and domain
        // types into predicates.txt, which stages 3, 4, 7, 8 and 9 read.
        System.gc();

        // stage 1.b - generate predicates file
        generate_predicates_file(main_directory, type_schema);

        System.out.println("Finished 1 of 10 stages");

        // stage 2 - creates string index
        create_string_index(database, main_directory, max_size);
        // The string index reads the .schema file directly rather than predicates.txt. It must
        // still finish before stage 6, whose head files load slices of string_index.txt.
        System.out.println("Finished 2 of 10 stages");

        // stage 3 - creates many files of subject of size max_size
        create_ordered_file_subject(database, main_directory, max_size);
        // Stages 3 and 4 translate predicates through predicate_index.txt and predicates.txt, so
        // stages 1 and 1.b must already have run in this directory.
        System.out.println("Finished 3 of 10 stages");
        // stage 4 - creates many files of object of size max_size
        create_ordered_file_object(database, main_directory, max_size);
        System.out.println("Finished 4 of 10 stages");

        // stage 5 - creates indexes for segments
        create_segment_index_files(main_directory);
        // Stage 5 reads the two ordered files from stages 3 and 4. Its spo ids start at 1 and its
        // ops ids continue after them, which stage 6 relies on when it picks new ids for split
        // segments.
        System.out.println("Finished 5 of 10 stages");

        // stage 6 - index of index of strings to create segment head
        Utilities.create_index_file_string(main_directory.concat("//string_index.txt"), 1000000, main_directory.concat("//string_string_index.txt"));
        System.out.println("Index of index of strings created");
        // When it splits a segment, this call rewrites tmp/spo_index.txt or tmp/ops_index.txt, so
        // every later stage that reads those files sees the split ids and their counts.
        create_heads_segment_id(main_directory, max_size, max_size_segment);
        System.out.println("Finished 6 of 10 stages");

        // stage 6.b - create indexes of star head
        Utilities.create_index_file_spo_ops(main_directory.concat("//tmp//head_spo.txt"), 1000000, main_directory.concat("//tmp//string_spo_index.txt"));
        // Together with the call above, builds tmp/string_spo_index.txt and
        // tmp/string_ops_index.txt over the head files. get_data_and_dictionary loads them to find
        // which chunk of a head file holds a resource.
        Utilities.create_index_file_spo_ops(main_directory.concat("//tmp//head_ops.txt"), 1000000, main_directory.concat("//tmp//string_ops_index.txt"));
        System.out.println("Indexes of star heads created");

        // stage 7 - finding resource id's and their star id's
        get_data_and_dictionary(main_directory, max_size, max_size);

        System.out.println("stage 7.b generate spatial file");
        // Must run after stage 6, because it joins with tmp/head_ops.txt. It must also run in the
        // same JVM as stage 1, because it reads spatial_predicate_id.
        generateSpatialFile(main_directory);

        System.out.println("stage 7.b generate spatial file");

        System.out.println("Finished 7 of 10 stages");

        // stage 8 - generate schema files
        generate_schema_files(main_directory);

        // Stage 8 writes one results/<id>.schema per index line. Stage 9 then copies the index and
        // predicate files into results and writes type_per_segments.txt.
        System.out.println("Finished 8 of 10 stages");

        // stage 9 --- save_all_files_last_part
        save_files_last_part(main_directory);
        System.out.println("Finished 9a of 10 stages");
        // stage 10 --- sort and removal of duplicates from dic and data files
        System.out.println("step 9b: removing duplicates");
        // Duplicate removal runs only after every stage-7 batch has appended to the .dic and .data
        // files, since each batch appends without checking what earlier batches wrote.
        remove_duplicates(main_directory, "dic");
        System.out.println("Finished 9b of 10 stages");

        remove_duplicates(main_directory, "data");
        // generate_engine_files reads results/0.dic and the .data files, so it has to follow both
        // remove_duplicates calls.
        System.out.println("Finished 10 of 10 stages");

        // last stage - the files the engine opens: affectation, db.stat.stat and dic_0
        generate_engine_files(main_directory);
        System.out.println("Engine files written");

    }

    /**
     * Gives each distinct predicate of a complete triple an id from 1, in first-seen order, and
     * writes "predicate<TAB>id" lines to predicate_index.txt, overwriting any earlier file.
     * Example: predicates p, q, p, r get ids 1, 2 and 3. The file's line order follows HashMap
     * iteration, not id order.
     */
    public static void create_predicate_index(String database, String main_directory, int max_size) {

        // create predicate index
        String predicate_index_path = main_directory.concat("//predicate_index.txt");
        File predicate_index_file = new File(predicate_index_path);
        HashMap<String, String> predicate_map = new HashMap<String, String>();
        int i = 1;
        BufferedReader br = null;
        FileReader fileReader = null;
        try {

            br = new BufferedReader(new FileReader(database));
            String line = "";
            while ((line = br.readLine()) != null) {
                // Lines that createTriple marks as incomplete still advance the progress counter
                // but contribute no predicate.
                Triple t = DependencyManager.createTriple(line);

                i = Utilities.print_progression(i, max_size);

                if (t.getIs_complete()) {
                    if (!predicate_map.containsKey(t.getPredicate())) {
                        // The map size plus one is always the next free id, because entries are
                        // never removed, so the ids stay dense.
                        Integer index = (predicate_map.size() + 1);
                        predicate_map.put(t.getPredicate(), index.toString());
                    }

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(predicate_index_file));
            // Reset before the scan so that a second call in the same JVM cannot keep the previous
            // dataset's id.
            spatial_predicate_id = "0";
            // An asWKT predicate always overwrites the choice, while a hasGeometry predicate is
            // taken only while nothing has been chosen yet. So asWKT wins whenever it is present,
            // whatever the HashMap order. Among several asWKT predicates, the last one iterated is
            // kept.
            for (String predicate : predicate_map.keySet()) {
                // the WKT-literal predicate, or else the geometry link
                if (predicate.contains(AS_WKT_PREDICATE) || (predicate.contains(HAS_GEOMETRY_PREDICATE) && spatial_predicate_id.equals("0"))) {
                    spatial_predicate_id = predicate_map.get(predicate);
                }
                bw.write(predicate.concat("\t").concat(predicate_map.get(predicate)).concat("\n"));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Builds string_index.txt from the sorted chunk files. Each round picks the smallest current
     * line among all Pointers, writes it once with the next id, and advances every Pointer that
     * holds that same line. A string present in several chunks therefore gets a single id.
     * Example: chunks [a, c] and [a, b] yield a 1, b 2, c 3, so ids follow String.compareTo order.
     */
    public static void create_string_index(String database, String main_directory, int max_size) throws IOException {
        String saved_path = main_directory.concat("//string_index.txt");

        create_many_files_string(database, main_directory, max_size);

        // parallel read to create string index
        List<String> files_list = new ArrayList<String>();
        Utilities.listFilesForFolder(new File(main_directory.concat("//tmp//string")), files_list);

        Integer i = 0;
        HashMap<Integer, Pointer> map = new HashMap<Integer, Pointer>();

        for (String s : files_list) {
            i++;
            map.put(i, new Pointer(s));
        }

        File file = new File(saved_path);
        // Opened in append mode, so an existing string_index.txt is extended rather than replaced.
        FileWriter fileWriter = new FileWriter(file, true);
        BufferedWriter bw = new BufferedWriter(fileWriter);

        // From here on, i is the next string id, starting at 1, not the file counter used above.
        i = 1;
        // LinkedHashSet keeps the ascending order in which lines are added, so saving the buffer
        // preserves the sort.
        Set<String> lines = new LinkedHashSet<String>();
        while (!Utilities.areAllEmpty(map)) {

            boolean is_first = true;
            String toCompare = "";

            HashSet<Integer> keySet = new HashSet<Integer>();
            // keySet collects the Pointers whose current line equals the smallest seen so far. A
            // smaller line clears it and restarts it with that Pointer, so after the scan it holds
            // exactly the Pointers to advance.
            for (Integer key : map.keySet()) {
                try {
                    Pointer p = map.get(key);

                    if (!p.isEmpty()) {
                        if (is_first) {
                            is_first = false;
                            // getLastString is used here as the Pointer's current line, the one
                            // not yet consumed.
                            toCompare = p.getLastString();
                            keySet.add(key);
                        } else {
                            if (toCompare.compareTo(p.getLastString()) == 0) {
                                keySet.add(key);
                            } else if (toCompare.compareTo(p.getLastString()) > 0) {
                                keySet.clear();
                                keySet.add(key);
                                toCompare = p.getLastString();
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    System.out.println("String index: Error with this line");
                }
            }

            // write lowest string
            is_first = true;
            for (Integer key : keySet) {
                Pointer temp_pointer = map.get(key);
                // Only the first Pointer in keySet writes the line and takes an id; the others
                // hold the same string and are only advanced.
                if (is_first) {
                    is_first = false;
                    lines.add(temp_pointer.getLastString().concat("\t").concat(i.toString()).concat("\n"));
                    i++;
                }

                temp_pointer.advance();
                map.put(key, temp_pointer);

                // Saving whenever the id counter reaches a multiple of 10000000 bounds how many
                // lines are held in memory before they reach the writer.
                if (i % 10000000 == 0) {
                    Utilities.saveSet(lines, bw);
                    lines.clear();
                }
            }
        }

        // write last lines
        Utilities.saveSet(lines, bw);
        lines.clear();

        bw.flush();
        bw.close();
    }

    /**
     * Writes sorted, deduplicated chunk files of the strings that need ids, for
     * create_string_index to merge. Every subject is included, plus the unquoted object whenever
     * the schema types the predicate as "string".
     */
    public static void create_many_files_string(String database, String main_directory, int max_size) {

        // read map of predicate types
        String predicate_types_file = database.substring(0, database.length() - 3).concat(".schema");
        // The schema path is the dataset path minus its last three characters, plus ".schema"; for
        // example "data/set.nt" gives "data/set.schema". Column 1 of that tab-separated file is
        // read as the predicate's type.
        HashMap<String, String> predicate_type_map = Utilities.read_string_string_map(predicate_types_file, "\t", 0, 1);

        (new File(main_directory.concat("//tmp//string"))).mkdirs();

        TreeSet<String> set = new TreeSet<String>();

        // write many memory saving sets
        System.out.println("Generation of files of size :" + max_size + " to create later the string index");
        BufferedReader br = null;
        FileReader fileReader = null;
        int i = 0, file_nb = 0;
        try {

            br = new BufferedReader(new FileReader(database));
            String line = "";
            while ((line = br.readLine()) != null) {

                Triple t = DependencyManager.createTriple(line);

                i = Utilities.print_progression(i, max_size);

                if (t.getIs_complete()) {

                    // The type is compared directly, so every predicate of a complete triple is
                    // expected to have a row in the schema.
                    if (predicate_type_map.get(t.getPredicate()).equals("string")) {
                        set.add(t.getSubject()); // subject can be a string
                        set.add(Utilities.trim_quotations(t.getObject())); // object is certainly a string
                    } else {
                        set.add(t.getSubject());
                    }

                    // i is the counter returned by print_progression. Each time it reaches a
                    // multiple of max_size, the current TreeSet becomes one chunk file, sorted and
                    // without duplicates. The check sits inside the completeness test, so a
                    // multiple reached on an incomplete line writes no chunk.
                    if (i % max_size == 0) {
                        file_nb++;
                        Utilities.write_intermediate_result_string_map(file_nb, set, main_directory);
                        set.clear();
                    }

                }

            }

            // The final chunk is written after the loop, whatever its size.
            file_nb++;
            Utilities.write_intermediate_result_string_map(file_nb, set, main_directory);
            set.clear();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Writes sorted chunks of subject-first lines, "subject<TAB>domain type<TAB>predicate
     * id<TAB>object", into tmp/subject, for create_ordered_file_subject to merge.
     */
    public static void create_many_files_subject(String database, String main_directory, int max_size) {
        System.out.println("Generating many files subject");

        // Read predicate index
        HashMap<String, String> predicate_index_map = Utilities.read_string_string_map(main_directory.concat("//predicate_index.txt"), "\t",
                0, 1);
        // predicates.txt rows are "id<TAB>predicate<TAB>range<TAB>domain", so column 3 keyed by id
        // gives the domain type. It is reached through predicate_index_map, which maps each
        // predicate to its id.
        Map<String, String> predicate_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t",
                0, 3);

        (new File(main_directory.concat("//tmp//subject"))).mkdirs();

        TreeSet<String> set = new TreeSet<String>();

        // write many memory saving sets
        System.out.println("Generation of files of size :" + max_size + " to create later the string index");
        BufferedReader br = null;
        FileReader fileReader = null;
        int i = 0, file_nb = 0;
        try {

            br = new BufferedReader(new FileReader(database));
            String line = "";
            while ((line = br.readLine()) != null) {

                Triple t = DependencyManager.createTriple(line);

                i = Utilities.print_progression(i, max_size);

                if (t.getIs_complete()) {

                    if (t.getIs_complete()) {
                        // Quotation marks are trimmed from every object, literal or not, before it
                        // is joined into the line.
                        String objet = Utilities.trim_quotations(t.getObject());

                        // Because the TreeSet orders whole lines, all lines of one subject and
                        // domain type sit together, ordered by predicate id as text and then by
                        // object. As text, id 12 sorts before id 3.
                        set.add(t.getSubject().concat("\t").concat(predicate_map.get(predicate_index_map.get(t.getPredicate())))
                                .concat("\t").concat(predicate_index_map.get(t.getPredicate())).concat("\t").concat(objet));
                    }

                    if (i % max_size == 0) {
                        file_nb++;
                        Utilities.write_intermediate_result_s_o_set(file_nb, set, main_directory.concat("//tmp//subject//"));
                        set.clear();
                    }

                }

            }

            file_nb++;
            Utilities.write_intermediate_result_s_o_set(file_nb, set, main_directory.concat("//tmp//subject//"));
            set.clear();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Merges the subject chunks into ordered_file_subject.txt, the globally sorted spo file that
     * later stages group by resource. The round logic matches create_string_index, but every line
     * is kept as it is rather than numbered.
     */
    public static void create_ordered_file_subject(String database, String main_directory, int max_size) throws IOException {
        // order subject file spo
        String saved_path = main_directory.concat("//ordered_file_subject.txt");

        create_many_files_subject(database, main_directory, max_size);

        // parallel read to merge the sorted intermediate files
        List<String> files_list = new ArrayList<String>();
        Utilities.listFilesForFolder(new File(main_directory.concat("//tmp//subject")), files_list);

        Integer i = 0;
        HashMap<Integer, Pointer> map = new HashMap<Integer, Pointer>();

        for (String s : files_list) {
            i++;
            map.put(i, new Pointer(s));
        }

        File file = new File(saved_path);
        // Also opened for appending, so rerunning in the same directory adds a second sorted run
        // after the first.
        FileWriter fileWriter = new FileWriter(file, true);
        BufferedWriter bw = new BufferedWriter(fileWriter);

        i = 1;
        Set<String> lines = new LinkedHashSet<String>();
        while (!Utilities.areAllEmpty(map)) {

            boolean is_first = true;
            String toCompare = "";

            HashSet<Integer> keySet = new HashSet<Integer>();

            for (Integer key : map.keySet()) {
                Pointer p = map.get(key);
                if (!p.isEmpty()) {
                    if (is_first) {
                        is_first = false;
                        toCompare = p.getLastString();
                        keySet.add(key);
                    } else {
                        if (toCompare.compareTo(p.getLastString()) == 0) {
                            keySet.add(key);
                        } else if (toCompare.compareTo(p.getLastString()) > 0) {
                            keySet.clear();
                            keySet.add(key);
                            toCompare = p.getLastString();
                        }
                    }
                }
            }

            // write all lines
            for (Integer key : keySet) {
                Pointer temp_pointer = map.get(key);
                // Every Pointer holding the smallest line adds it to a LinkedHashSet, so identical
                // lines from different chunks are stored once unless a save falls between them.
                lines.add(temp_pointer.getLastString().concat("\n"));
                i++;
                temp_pointer.advance();
                map.put(key, temp_pointer);

                // i counts the lines added and triggers a save every max_size of them.
                if (i % max_size == 0) {
                    Utilities.saveSet(lines, bw);
                    lines.clear();
                }
            }

        }

        // write last lines
        Utilities.saveSet(lines, bw);
        lines.clear();

        bw.flush();
        bw.close();
    }

    /**
     * Same k-way merge as create_ordered_file_subject, over tmp/object. It produces
     * ordered_file_object.txt, sorted by object value, then range type, predicate id as text, and
     * subject.
     */
    public static void create_ordered_file_object(String database, String main_directory, int max_size) throws IOException {
        // order object file ops
        String saved_path = main_directory.concat("//ordered_file_object.txt");

        create_many_files_object(database, main_directory, max_size);

        // parallel read to merge the sorted intermediate files
        List<String> files_list = new ArrayList<String>();
        Utilities.listFilesForFolder(new File(main_directory.concat("//tmp//object")), files_list);

        Integer i = 0;
        HashMap<Integer, Pointer> map = new HashMap<Integer, Pointer>();

        for (String s : files_list) {
            i++;
            map.put(i, new Pointer(s));
        }

        File file = new File(saved_path);
        FileWriter fileWriter = new FileWriter(file, true);
        BufferedWriter bw = new BufferedWriter(fileWriter);

        i = 1;
        Set<String> lines = new LinkedHashSet<String>();
        while (!Utilities.areAllEmpty(map)) {

            boolean is_first = true;
            String toCompare = "";
            HashSet<Integer> keySet = new HashSet<Integer>();

            for (Integer key : map.keySet()) {
                Pointer p = map.get(key);
                if (!p.isEmpty()) {
                    if (is_first) {
                        is_first = false;
                        toCompare = p.getLastString();
                        keySet.add(key);
                    } else {
                        if (toCompare.compareTo(p.getLastString()) == 0) {
                            keySet.add(key);
                        } else if (toCompare.compareTo(p.getLastString()) > 0) {
                            keySet.clear();
                            keySet.add(key);
                            toCompare = p.getLastString();
                        }
                    }
                }
            }

            // write all lines
            for (Integer key : keySet) {
                Pointer temp_pointer = map.get(key);
                lines.add(temp_pointer.getLastString().concat("\n"));
                i++;
                temp_pointer.advance();
                map.put(key, temp_pointer);

                if (i % max_size == 0) {
                    Utilities.saveSet(lines, bw);
                    lines.clear();
                }
            }

        }

        // write last lines
        Utilities.saveSet(lines, bw);
        lines.clear();

        bw.flush();
        bw.close();
    }

    /**
     * Writes sorted chunks of object-first lines, "object<TAB>range type<TAB>predicate
     * id<TAB>subject", into tmp/object for every complete triple, whatever the type of its object.
     */
    public static void create_many_files_object(String database, String main_directory, int max_size) {
        // Read predicate index
        HashMap<String, String> predicate_index_map = Utilities.read_string_string_map(main_directory.concat("//predicate_index.txt"), "\t",
                0, 1);
        // Column 2 of predicates.txt is the range type, which pairs each object with its type the
        // way the subject file pairs each subject with the domain type.
        Map<String, String> predicate_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t",
                0, 2);

        (new File(main_directory.concat("//tmp//object"))).mkdirs();

        TreeSet<String> set = new TreeSet<String>();

        // write many memory saving sets
        System.out.println("Generation of files of size :" + max_size + " to create later the string index");
        BufferedReader br = null;
        FileReader fileReader = null;
        int i = 0, file_nb = 0;
        try {

            br = new BufferedReader(new FileReader(database));
            String line = "";
            while ((line = br.readLine()) != null) {

                Triple t = DependencyManager.createTriple(line);

                i = Utilities.print_progression(i, max_size);

                if (t.getIs_complete()) {

                    // a object, a predicate and a subject
                    String objet = Utilities.trim_quotations(t.getObject());

                    // The field order mirrors the subject file, so createSegmentSizeMap,
                    // create_head_segment and generateSpatialFile read both files with the same
                    // column positions: fields 0 and 1 identify the resource, and field 2 is the
                    // predicate id.
                    String toWrite = objet.concat("\t").concat(predicate_map.get(predicate_index_map.get(t.getPredicate()))).concat("\t").concat(predicate_index_map.get(t.getPredicate())).concat("\t").concat(t.getSubject());
                    set.add(toWrite);

                    if (i % max_size == 0) {
                        file_nb++;
                        Utilities.write_intermediate_result_s_o_set(file_nb, set, main_directory.concat("//tmp//object//"));
                        set.clear();
                    }

                }

            }

            file_nb++;
            Utilities.write_intermediate_result_s_o_set(file_nb, set, main_directory.concat("//tmp//object//"));
            set.clear();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Computes predicate-set segments for both ordered files and saves them as tmp/spo_index.txt
     * and tmp/ops_index.txt.
     */
    public static void create_segment_index_files(String main_directory) {
        // files ordered_file_subject.txt and ordered_file_object.txt must be in the main_directory
        // segment index spo file and segment index ops file will be saved on /tmp directory

        // subject-based segment file calculation
        SegmentStatistics segment_statistics_spo = createSegmentSizeMap(main_directory, "ordered_file_subject.txt");
        Map<String, Integer> spo_map = segment_statistics_spo.getSegment_map();
        Map<String, Integer> spo_datastar_map = segment_statistics_spo.getDatastar_map();
        System.out.println("Index of subjects loaded");
        // objet-based segment file calculation
        SegmentStatistics segment_statistics_ops = createSegmentSizeMap(main_directory, "ordered_file_object.txt");
        Map<String, Integer> ops_map = segment_statistics_ops.getSegment_map();
        Map<String, Integer> ops_datastar_map = segment_statistics_ops.getDatastar_map();
        
        System.out.println("Index of predicates loaded");
        // saving segment index files

        // index files start counting at index 1
        Utilities.saveSegmentMap(spo_map, main_directory.concat("//tmp//spo_index.txt"), 1, spo_datastar_map);

        System.out.println("Index of subjects saved");
        // ops files keep increase numbers from spo files
        Utilities.saveSegmentMap(ops_map, main_directory.concat("//tmp//ops_index.txt"), spo_map.size() + 1, ops_datastar_map);

        // The ops start value is spo_map.size() plus one. With 5 distinct spo predicate sets, the
        // ops numbering begins at 6, so the two files do not share an id.
        System.out.println("Index of objects saved");

    }

    /**
     * Groups consecutive lines that share fields 0 and 1, a resource and its type, and collects
     * each group's predicate ids in a TreeSet, so their order and repeats do not matter. For each
     * group, the key built by getStringFromIntSet gains the group's line count in segment_map and
     * one star in datastar_map. Example: lines A 1, A 2, B 1, B 2, C 3 give key {1,2} 4 triples
     * and 2 stars, and key {3} 1 triple and 1 star. Only sorted input keeps each group contiguous.
     */
    public static SegmentStatistics createSegmentSizeMap(String main_directory, String file) {
        // readfile ordered_spo_file
        BufferedReader br = null;
        FileReader fileReader = null;
        Set<Integer> set = new TreeSet<Integer>();
        Map<String, Integer> segment_map = new HashMap<String, Integer>();
        Map<String, Integer> datastar_map = new HashMap<String, Integer>();
        int i = 0, ds_nb = 0;
        try {

            br = new BufferedReader(new FileReader(main_directory.concat("//").concat(file)));
            String line = "";
            String subject = "";
            boolean first_line = true;

            // store metadata
            Integer line_nb = 0;

            while ((line = br.readLine()) != null) {
                line_nb++;
                String array[] = line.split("\t");
                if (first_line) {
                    first_line = false;
                    subject = array[0].concat("\t").concat(array[1]);
                    set.add(Integer.parseInt(array[2]));
                    i++;
                } else {
                    // A new resource or a new type closes the current group.
                    if (subject.equals(array[0].concat("\t").concat(array[1]))) {
                        i++;
                        set.add(Integer.parseInt(array[2]));
                    } else {
                        // predicate list has changed so I have to store data
                        String key = Utilities.getStringFromIntSet(set);
                        if (segment_map.containsKey(key)) {
                            // i is reused as the running total: the group's line count plus what
                            // the key already had. It is reset to 1 afterwards for the line that
                            // opened the next group.
                            i = i + segment_map.get(key);
                            segment_map.put(key, i);

                        } else {
                            segment_map.put(key, i);
                        }
                        // storing datastar size
                        if (datastar_map.containsKey(key)) {
                            ds_nb = datastar_map.get(key) + 1;
                            datastar_map.put(key, ds_nb);
                        } else {
                            datastar_map.put(key, 1);
                        }
                        i = 1;
                        set.clear();
                        subject = array[0].concat("\t").concat(array[1]);
                        set.add(Integer.parseInt(array[2]));
                    }

                }

            }

            // saving last segment
            String key = Utilities.getStringFromIntSet(set);
            // The last group is stored after the loop. On an empty file this still records one
            // entry for the empty set's key, with 0 triples and 1 star.
            if (segment_map.containsKey(key)) {
                i = i + segment_map.get(key);
                segment_map.put(key, i);

            } else {
                segment_map.put(key, i);
            }

            // storing datastar size
            if (datastar_map.containsKey(key)) {
                ds_nb = datastar_map.get(key) + 1;
                datastar_map.put(key, ds_nb);
            } else {
                datastar_map.put(key, 1);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        return new SegmentStatistics(segment_map, datastar_map);
    }

    /**
     * Joins predicate_index.txt with the schema into predicates.txt rows,
     * "id<TAB>predicate<TAB>range type<TAB>domain type", taking the types from schema columns 1
     * and 2. Most later stages look up types in this file by predicate id.
     */
    public static void generate_predicates_file(String main_directory, String pred_type_schema) {

        HashMap<String, String> predicate_range_type_map = Utilities.read_string_string_map(pred_type_schema, "\t", 0, 1);
        HashMap<String, String> predicate_domain_type_map = Utilities.read_string_string_map(pred_type_schema, "\t", 0, 2);

        HashMap<String, String> predicate_index = Utilities.read_string_string_map(main_directory.concat("//predicate_index.txt"),
                "\t", 0, 1);

        BufferedWriter bw = null;
        try {

            bw = new BufferedWriter(new FileWriter(main_directory.concat("//predicates.txt")));
            for (String predicate : predicate_index.keySet()) {
                // A predicate with no schema row makes concat throw a NullPointerException on the
                // null type. The exception is printed and that predicate gets no row, while the
                // others are still written.
                try {

                    // index of predicate, predicate, type of range, type of domain
                    bw.write((predicate_index.get(predicate).concat("\t").concat(predicate).concat("\t").concat(predicate_range_type_map.get(predicate))).concat("\t").concat(predicate_domain_type_map.get(predicate)).concat("\n"));

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Builds head_spo.txt and head_ops.txt, which map each resource to its segment id, and hands
     * the id allocator from the spo run to the ops run.
     */
    public static void create_heads_segment_id(String main_directory, Integer max_size, Integer max_size_segment) {
        
        String index_spo = main_directory.concat("//tmp//spo_index.txt");
        String index_ops = main_directory.concat("//tmp//ops_index.txt");

        String head_spo_file = main_directory.concat("//tmp//head_spo.txt");
        String head_ops_file = main_directory.concat("//tmp//head_ops.txt");

        // enables search of keys from values of segment index files
        Map<Integer, String> spo_map = Utilities.read_int_string_map(index_spo, ";", 0, 1);
        Map<Integer, String> ops_map = Utilities.read_int_string_map(index_ops, ";", 0, 1);
        // Ops ids follow spo ids, so the largest ops id is the largest id in use, and split
        // segments receive ids above it.
        Integer max_key = Collections.max(ops_map.keySet());


        Integer limit_size_per_segment = max_size_segment;
        // doing the same thing for ops and spo, however it's impossible to reuse same code in order to save each part in a different set of files
        // we reduce the segment id versions of star id versions

        // subject-based head segment file creation
        max_key = create_head_segment(main_directory, "ordered_file_subject.txt", index_spo, head_spo_file, max_size, max_key, spo_map, limit_size_per_segment);
        // objet-based head segment file creation
        create_head_segment(main_directory, "ordered_file_object.txt", index_ops, head_ops_file, max_size, max_key, ops_map, limit_size_per_segment);
    }

    /***
     * create_head_segment Creates a file with head segment identifiers corresponding to files obtained by ordered_file_subject.txt or ordered_file_object.txt. No significant change of handling only grabs segment index number
     * @param main_directory main folder
     * @param file such as ordered_file_subject.txt or ordered_file_object.txt
     * @param index_file path of spo_index.txt or ops_index.txt
     * @param saved_file head file to be saved
     * @param max_size max number of lines to be processed at each for cycle
     * @param key_string_map has keys as segment 
     * File structure is as positions, and their segments as follows:
     * 
     * 1 2
     * 1 3
     * 1 4
     * 2 2
     * 2 3
     * 6 2
     * 
     * This means it will be stored in the head file as:
     * 
     * 1 2 #head index#   #head segment index#
     * 2 2 #head index#   #head segment index#
     * 6 2 #head index#   #head segment index#
     * 
     * This way when querying star queries, it will possible to find the segment and then start the query further
     * Returns max_permitted_segment value
     */
    public static Integer create_head_segment(String main_directory, String file, String index_file, String saved_file, Integer max_size, Integer max_k, Map<Integer, String> key_string_map, Integer limit_size_per_segment) {
        // nb_triples counts the lines of the group being read, that is, the size of the current
        // star.
        int nb_triples = 0;
        // Both TreeMaps are keyed by segment id after splitting and hold the triples and stars
        // placed so far. They decide when a segment is full and are written back if a split
        // occurs.
        Map<Integer, Integer> segment_size_map = new TreeMap<Integer, Integer>();
        Map<Integer, Integer> segment_datastar_map = new TreeMap<Integer, Integer>();
        // old_key_new_id_map sends a predicate-set key to its newest overflow id, so later stars
        // of that set join it. new_id_old_id_map records, for each overflow id, the original id
        // whose predicate list it shares.
        Map<String, String> old_key_new_id_map = new HashMap<String, String>();
        Map<String, String> new_id_old_id_map = new HashMap<String, String>();
        Integer max_key = max_k;

        // readfile ordered_spo_file
        BufferedReader br = null;
        FileReader fileReader = null;
        Set<Integer> set = new TreeSet<Integer>();
        // Read with its columns swapped, so the map goes from predicate-set string to original
        // segment id.
        Map<String, String> segment_map = Utilities.read_string_string_map(index_file, ";", 1, 0);
        ArrayList<String> lines_list = new ArrayList<String>();

        BufferedWriter bw = null;
        Map<String, String> string_map = null;
        // j is used only for progress output. i counts the head lines collected, starting at 1,
        // and decides when to save.
        int j = 0, i = 1;
        try {

            br = new BufferedReader(new FileReader(main_directory.concat("//").concat(file)));
            String line = "";
            String subject = "";
            String lowest = "";
            String highest = "";
            boolean first_line = true;

            bw = new BufferedWriter(new FileWriter(saved_file));

            while ((line = br.readLine()) != null) {

                // progression variable
                j = Utilities.print_progression(j, max_size);

                String array[] = line.split("\t");
                // lowest and highest bound the resource values held in lines_list, so only that
                // slice of string_index.txt is requested when saving.
                highest = array[0].concat("\t").concat(array[1]);

                if (first_line) {
                    first_line = false;
                    subject = array[0].concat("\t").concat(array[1]);
                    lowest = subject;
                    set.add(Integer.parseInt(array[2]));
                    nb_triples++;

                } else {
                    if (subject.equals(array[0].concat("\t").concat(array[1]))) {
                        nb_triples++;
                        highest = array[0].concat("\t").concat(array[1]);
                        set.add(Integer.parseInt(array[2]));
                    } else {
                        // predicate list has changed so I have to store data

                        String key = Utilities.getStringFromIntSet(set);
                        if (segment_map.containsKey(key)) {

                            String id = segment_map.get(key);

                            if (old_key_new_id_map.containsKey(key)) {
                                id = old_key_new_id_map.get(key);
                            }

                            Integer id_segment = Integer.parseInt(id);

                            if (segment_size_map.containsKey(id_segment) && segment_datastar_map.containsKey(id_segment)) {
                                // Check that current segment id is not big enough to continue
                                if (segment_size_map.get(id_segment) > limit_size_per_segment) // big segment detected assign new segment id
                                {
                                    // assign new key id
                                    max_key++;
                                    // create map from new segment
                                    old_key_new_id_map.put(key, max_key.toString());
                                    id_segment = max_key;
                                    // add current segment id to the map that saves original segment id for categorization
                                    new_id_old_id_map.put(id_segment.toString(), segment_map.get(key));
                                    id = id_segment.toString();
                                    segment_size_map.put(id_segment, nb_triples);
                                    segment_datastar_map.put(id_segment, 1);
                                } else {
                                    segment_size_map.put(id_segment, segment_size_map.get(id_segment) + nb_triples);
                                    segment_datastar_map.put(id_segment, segment_datastar_map.get(id_segment) + 1);

                                }

                            } else {
                                // create map of segment size
                                segment_size_map.put(id_segment, nb_triples);
                                segment_datastar_map.put(id_segment, 1);
                            }

                            // Each head line holds the resource, its type and its segment id. A
                            // resource whose key is missing from the index is reported and gets no
                            // line.
                            lines_list.add(subject.concat("\t").concat(id));
                            i++;
                        } else {
                            System.err.println("Error in this line, segment not found in map: " + line);
                        }

                        // The current line opens the next group, so its count starts at 1 and its
                        // predicate id seeds the new set.
                        nb_triples = 1;
                        set.clear();
                        subject = array[0].concat("\t").concat(array[1]);
                        set.add(Integer.parseInt(array[2]));

                    }
                }

                // i grows only when a head line is added, which happens on a group change. So for
                // max_size above 1, a save always happens on a line that opens a new group, which
                // is why lowest becomes this line's resource. Incrementing i inside the block
                // keeps the same value from triggering again on the following lines.
                if (i % max_size == 0) {
                    i++;

                    // save with the variable start
                    // Save read data structure into file

                    string_map = Utilities.get_map_string(main_directory.concat("//string_index.txt"), lowest.split("\t")[0], highest.split("\t")[0]);

                    // saveArrayList_wMap receives the buffered head lines together with the map
                    // that get_map_string returned for the lowest to highest resource range.
                    Utilities.saveArrayList_wMap(lines_list, bw, string_map);

                    lowest = array[0].concat("\t").concat(array[1]);
                    // clean map
                    string_map.clear();
                    // clean array list
                    lines_list.clear();
                }

            }

            // storing last subject
            String key = Utilities.getStringFromIntSet(set);
            // The final group is handled after the loop with the same split rules. The remaining
            // lines are then saved, with the range running up to the last resource read.
            if (segment_map.containsKey(key)) {

                String id = segment_map.get(key);

                if (old_key_new_id_map.containsKey(key)) {
                    id = old_key_new_id_map.get(key);
                }

                Integer id_segment = Integer.parseInt(id);

                if (segment_size_map.containsKey(id_segment) && segment_datastar_map.containsKey(id_segment)) {
                    // Check that current segment id is not big enough to continue
                    if (segment_size_map.get(id_segment) > limit_size_per_segment) // big segment detected assign new segment id
                    {
                        // assign new key id
                        max_key++;
                        // create map from new segment
                        old_key_new_id_map.put(key, max_key.toString());
                        id_segment = max_key;
                        // add current segment id to the map that saves original segment id for categorization
                        new_id_old_id_map.put(id_segment.toString(), segment_map.get(key));
                        id = id_segment.toString();
                        segment_size_map.put(id_segment, nb_triples);
                        segment_datastar_map.put(id_segment, 1);
                    } else {
                        segment_size_map.put(id_segment, segment_size_map.get(id_segment) + nb_triples);
                        segment_datastar_map.put(id_segment, segment_datastar_map.get(id_segment) + 1);

                    }

                } else {
                    // create map of segment size
                    segment_size_map.put(id_segment, nb_triples);
                    segment_datastar_map.put(id_segment, 1);
                }

                lines_list.add(subject.concat("\t").concat(id));
                i++;
            } else {
                System.err.println("Error in this line, segment not found in map: " + line);
            }

            // save with the variable start
            // Save read data structure into file

            string_map = Utilities.get_map_string(main_directory.concat("//string_index.txt"), lowest.split("\t")[0], highest.split("\t")[0]);
            Utilities.saveArrayList_wMap(lines_list, bw, string_map);
            // clean map
            string_map.clear();
            // clean array list
            lines_list.clear();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();

                if (bw != null)
                    bw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        // Only when a split happened is index_file overwritten, with one
        // "id;predicates;triples;stars" line per segment id seen here, in ascending id order. An
        // overflow id borrows the predicate list of its original id, and the counts reflect the
        // split. Each "new<TAB>original" pair is appended to tmp/big_segments.txt, which the spo
        // and ops runs share.
        if (new_id_old_id_map.size() > 0) {
            // save big segment
            // DONT DELETE THIS PART, WE NEED TO REWRITE INDEXES.TXT FILES
            System.out.println("Rewriting indexes");
            BufferedWriter rewrite_bw = null;

            try {
                bw = new BufferedWriter(new FileWriter(main_directory.concat("//tmp//big_segments.txt"), true));

                rewrite_bw = new BufferedWriter(new FileWriter(index_file));
                for (Integer s : segment_size_map.keySet()) {
                    if (new_id_old_id_map.containsKey(s.toString())) {
                        // saves into original segment index file
                        rewrite_bw.write(s.toString().concat(";").concat(key_string_map.get(Integer.parseInt(new_id_old_id_map.get(s.toString())))).concat(";").concat(segment_size_map.get(s).toString()).concat(";").concat(segment_datastar_map.get(s).toString()).concat("\n"));

                        bw.write(s.toString().concat("\t").concat(new_id_old_id_map.get(s.toString())).concat("\n"));
                    } else {
                        rewrite_bw.write(s.toString().concat(";").concat(key_string_map.get(s)).concat(";").concat(segment_size_map.get(s).toString()).concat(";").concat(segment_datastar_map.get(s).toString()).concat("\n"));
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null)
                        bw.close();

                    if (rewrite_bw != null)
                        rewrite_bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

        }
        

        // Returns the highest id allocated so far, which the ops run continues from.
        return max_key;
    }

    /**
     * get_data_and_dictionary Creates a data and a dictionary
     * @param main_directory main directory with everything
     * @param limit maximum number of triples to consider the segregation criteria. Set it the same as max_size from ordered_file_subject.txt and number of line files from ordered_file_object.txt
     * @param max_size max number of files at each for cycle allocation.
     */
    public static void get_data_and_dictionary(String main_directory, int limit, int max_size) {
        // requires: ordered_file_subject.txt(spo) and ordered_file_object.txt(ops)
        // includes the creation of data and dictionary intermediate files, foldex result relative to main_directory
        Map<Integer, IndexEntry> index_subjects_map = Utilities.load_index_spo_ops(main_directory.concat("//tmp//string_spo_index.txt"));
        // Each IndexEntry locates a chunk of a head file. getIndexEntry returns that chunk's
        // number, and the code treats any value of 0 or less as not found.
        Map<Integer, IndexEntry> index_objects_map = Utilities.load_index_spo_ops(main_directory.concat("//tmp//string_ops_index.txt"));
        // Maps predicate id to range type. Objects are looked up as "object<TAB>range type"
        // because that is how the object file and head_ops.txt key them.
        Map<String, String> predicate_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 2);

        ArrayList<String> temp_lines = new ArrayList<String>();

        // For each chunk number, these maps hold the keys to resolve in head_spo.txt
        // (temp_spo_map) or head_ops.txt (temp_ops_map). Batching lets each chunk be read once per
        // batch instead of once per triple.
        HashMap<Integer, TreeSet<String>> temp_spo_map = new HashMap<Integer, TreeSet<String>>();
        HashMap<Integer, TreeSet<String>> temp_ops_map = new HashMap<Integer, TreeSet<String>>();
        int line_nb = 0;

        // using spo index since both files ordered by ordered_file_object.txt and ordered_file_subject.txt start with this order and segment identifiers are in the same order as the ordered file
        BufferedReader br = null;
        FileReader fileReader = null;
        try {

            br = new BufferedReader(new FileReader(main_directory.concat("//").concat("ordered_file_subject.txt")));
            String line = "";
            while ((line = br.readLine()) != null) {

                line_nb = Utilities.print_progression(line_nb, max_size);

                temp_lines.add(line);

                String array[] = line.split("\t");

                // Lines with fewer than four tab-separated fields stay in temp_lines but queue no
                // lookups; create_dictionary_and_data reports them.
                if (array.length > 3) {
                    // subject
                    Integer chunk_sg1 = Utilities.getIndexEntry(array[0].concat("\t").concat(array[1]), index_subjects_map);
                    // searching object in subject ops
                    Integer chunk_sg2 = Utilities.getIndexEntry(array[0].concat("\t").concat(array[1]), index_objects_map);

                    // getting object chunk position on ops
                    Integer chunk_sg3 = Utilities.getIndexEntry(array[3].concat("\t").concat(predicate_map.get(array[2])), index_objects_map);

                    // searching object in subject
                    Integer chunk_sg4 = Utilities.getIndexEntry(array[3].concat("\t").concat(predicate_map.get(array[2])), index_subjects_map);

                    // Four lookups are made per triple. sg1 is the subject as a spo head, sg2 the
                    // subject as an ops head, sg3 the object as an ops head, and sg4 the object as
                    // a spo head. Each key that is found is queued under its chunk.
                    TreeSet<String> temp_set = null;

                    // compare subject
                    if (chunk_sg1 > 0) {
                        if (temp_spo_map.containsKey(chunk_sg1)) {
                            temp_set = temp_spo_map.get(chunk_sg1);

                            // find splitter between s\tvalue
                            temp_set.add(array[0].concat("\t").concat(array[1]));
                            temp_spo_map.put(chunk_sg1, temp_set);
                        } else {
                            temp_set = new TreeSet<String>();

                            // find splitter between s\tvalue
                            temp_set.add(array[0].concat("\t").concat(array[1]));
                            temp_spo_map.put(chunk_sg1, temp_set);
                        }
                    }

                    // compare objet
                    if (chunk_sg4 > 0) {
                        if (temp_spo_map.containsKey(chunk_sg4)) {
                            temp_set = temp_spo_map.get(chunk_sg4);

                            // find splitter between s\tvalue
                            temp_set.add(array[3].concat("\t").concat(predicate_map.get(array[2])));
                            temp_spo_map.put(chunk_sg4, temp_set);
                        } else {
                            temp_set = new TreeSet<String>();

                            // find splitter between s\tvalue
                            temp_set.add(array[3].concat("\t").concat(predicate_map.get(array[2])));
                            temp_spo_map.put(chunk_sg4, temp_set);
                        }
                    }

                    if (chunk_sg2 > 0) // the subject exists in ops
                    {
                        // compare subject
                        if (temp_ops_map.containsKey(chunk_sg2)) {
                            temp_set = temp_ops_map.get(chunk_sg2);

                            // find splitter between s\tvalue
                            temp_set.add(array[0].concat("\t").concat(array[1]));
                            temp_ops_map.put(chunk_sg2, temp_set);
                        } else {
                            temp_set = new TreeSet<String>();

                            // find splitter between s\tvalue
                            temp_set.add(array[0].concat("\t").concat(array[1]));
                            temp_ops_map.put(chunk_sg2, temp_set);
                        }
                    }

                    // compare objet
                    if (chunk_sg3 > 0 && chunk_sg3 > 0) {
                        if (temp_ops_map.containsKey(chunk_sg3)) {
                            temp_set = temp_ops_map.get(chunk_sg3);

                            // find splitter between s\tvalue
                            temp_set.add(array[3].concat("\t").concat(predicate_map.get(array[2])));
                            temp_ops_map.put(chunk_sg3, temp_set);
                        } else {
                            temp_set = new TreeSet<String>();

                            // find splitter between s\tvalue
                            temp_set.add(array[3].concat("\t").concat(predicate_map.get(array[2])));
                            temp_ops_map.put(chunk_sg3, temp_set);
                        }
                    }

                    // Every limit lines, as counted by print_progression, the queued keys are
                    // resolved and the batch's data and dictionary rows are written; then all the
                    // buffers are emptied.
                    if (line_nb % limit == 0) {
                        create_dictionary_and_data(temp_spo_map, temp_ops_map, index_subjects_map, index_objects_map, main_directory, temp_lines);
                        temp_lines.clear();
                        temp_spo_map.clear();
                        temp_ops_map.clear();
                        temp_set.clear();
                    }
                }

            }

            // save all data even if there is a chunk less than limit
            create_dictionary_and_data(temp_spo_map, temp_ops_map, index_subjects_map, index_objects_map, main_directory, temp_lines);
            // A final batch with no queued keys resolves nothing, and its lines are written with
            // "0" ids.
            temp_lines.clear();
            temp_spo_map.clear();
            temp_ops_map.clear();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();

                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * For one batch, resolves the queued keys to string ids and segment ids, then writes two data
     * rows per triple, plus dictionary rows. Example with s_id 10, sg1 4, sg2 7, p 3, o_id 22, sg3
     * 9, sg4 5: 4.data gets "10 7 3 22 9 5" and 9.data gets "22 5 3 10 7 4". So each segment file
     * holds the edges seen from its own resources.
     */
    public static void create_dictionary_and_data(HashMap<Integer, TreeSet<String>> temp_spo_map, HashMap<Integer, TreeSet<String>> temp_ops_map, Map<Integer, IndexEntry> index_subjects_map, Map<Integer, IndexEntry> index_objects_map, String main_directory, ArrayList<String> lines) {

        // get id and segment id for each resource
        Map<String, String> predicate_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 2);

        // Each map goes from "value<TAB>type" to a StringEntry carrying the string id and the
        // segment id read from the matching head file.
        Map<String, StringEntry> spo_entry_map = get_string_entry_map(temp_spo_map, index_subjects_map, main_directory.concat("//tmp//head_spo.txt"));

        Map<String, StringEntry> ops_entry_map = get_string_entry_map(temp_ops_map, index_objects_map, main_directory.concat("//tmp//head_ops.txt"));

        /**
         * data folder is spo:
         * 
         * ?s = segment id
         * ?p = predicate
         * ?o = object
         * <?s>
         * ?sg1 ?sg2, ?p, ?o ?sg3 ?sg4
         * End 
         */

        // data and dictionary temporal files appending data
        HashMap<String, Set<String>> data_map = new HashMap<String, Set<String>>(); 
        HashMap<String, Set<String>> dic_map = new HashMap<String, Set<String>>();
        for (String line : lines) {
            String[] array = line.split("\t");

            if (array.length > 3) {
                String s = array[0];
                String p = array[2];
                String o = array[3];

                // Ids default to "0". When a lookup fails, the row is still written, and a missing
                // sg1 or sg3 sends it to results/0.data.
                String s_id = "0";
                String sg1 = "0";
                // id (char value or a real user integer)
                if (spo_entry_map.containsKey(s.concat("\t").concat(array[1]))) {
                    s_id = spo_entry_map.get(s.concat("\t").concat(array[1])).getString_id().toString();
                    sg1 = spo_entry_map.get(s.concat("\t").concat(array[1])).getSegment_id().toString();
                } else {
                    System.out.println("Something wrong with this line: sg1: " + line);
                }

                String o_id = "0";
                // Only string objects have dictionary ids. A failed lookup prints the exception
                // and leaves o_id as "0".
                if (predicate_map.get(p).equals("string")) {
                    try {
                        o_id = ops_entry_map.get(o.concat("\t").concat(predicate_map.get(p))).getString_id().toString();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any other object is written as its literal value in the id position of the
                    // data row.
                    o_id = o;
                }

                String sg3 = "0";
                if (ops_entry_map.containsKey(o.concat("\t").concat(predicate_map.get(p)))) {
                    sg3 = ops_entry_map.get(o.concat("\t").concat(predicate_map.get(p))).getSegment_id().toString();

                    if (sg3.equals("0"))
                        System.out.println(line);
                } else {
                    System.out.println("Something wrong with this line sg3:" + line);
                }

                // sg2 and sg4 stay "0" when the resource never appears on the other side, for
                // example a subject that is never an object.
                String sg2 = "0";
                if (ops_entry_map.containsKey(s.concat("\t").concat(array[1]))) {
                    sg2 = ops_entry_map.get(s.concat("\t").concat(array[1])).getSegment_id().toString();
                }

                String sg4 = "0";
                if (spo_entry_map.containsKey(o.concat("\t").concat(predicate_map.get(p)))) {
                    sg4 = spo_entry_map.get(o.concat("\t").concat(predicate_map.get(p))).getSegment_id().toString();
                }

                // subject ?s = sg1 ?p ?o
                // object ?o = sg3 ?p ?s
                Set<String> temp_list = null;
                // The sets remove duplicate rows within one batch only; repeats across batches are
                // left to remove_duplicates.
                if (data_map.containsKey(sg1)) {
                    temp_list = data_map.get(sg1);
                } else {
                    temp_list = new HashSet<String>();
                }
                temp_list.add(s_id.concat(" ").concat(sg2).concat(" ").concat(p).concat(" ").concat(o_id).concat(" ").concat(sg3).concat(" ").concat(sg4));
                data_map.put(sg1, temp_list);

                if (data_map.containsKey(sg3)) {
                    temp_list = data_map.get(sg3);
                } else {
                    temp_list = new HashSet<String>();
                }
                temp_list.add(o_id.concat(" ").concat(sg4).concat(" ").concat(p).concat(" ").concat(s_id).concat(" ").concat(sg2).concat(" ").concat(sg1));
                data_map.put(sg3, temp_list);

                // dictionary
                // iri - s<id> sg2 sg1
                // character - feature string - o<id> sg3 sg4

                // dictionary with segment id missing status
                // iri - s<id> [6]sg2 [7]sg1
                // character - feature string - o<id> [6]sg3 [7]sg4
                String dic_id = "0";
                // Dictionary rows have the form "id<TAB>value<TAB>sg_in<TAB>sg_out". The subject
                // is written with sg2 then sg1; string objects are written with sg3 then sg4;
                // other objects get no entry.
                if (IS_ONE_DIC) {
                    temp_list = dic_map.containsKey(dic_id) ? dic_map.get(dic_id) : new HashSet<String>();
                    temp_list.add(s_id.concat("\t").concat(s).concat("\t").concat(sg2).concat("\t").concat(sg1));
                    if (predicate_map.get(p).equals("string"))
                        temp_list.add(o_id.concat("\t").concat(o).concat("\t").concat(sg3).concat("\t").concat(sg4));

                    dic_map.put(dic_id, temp_list);
                }

            } else {
                System.out.println("Step 7: Line with error " + line);
            }

        }

        // write data files reaching this point
        write_data_and_dictionary_to_file(main_directory, ".data", data_map);

        // Both writes append to results/<key>.data and results/<key>.dic, so successive batches
        // accumulate in the same files.
        write_data_and_dictionary_to_file(main_directory, ".dic", dic_map);

        data_map.clear();
        dic_map.clear();
        spo_entry_map.clear();
        ops_entry_map.clear();
    }

    /**
     * get_string_entry_map This method allows to create another map with the values of segment and string ids using a StringEntry data structure, saving only the file visualizations to be loaded once
     */
    public static Map<String, StringEntry> get_string_entry_map(HashMap<Integer, TreeSet<String>> map, Map<Integer, IndexEntry> index_map, String file) {

        Map<String, StringEntry> entry_map = new HashMap<String, StringEntry>();

        // For every chunk that has queued keys, Utilities reads the matching part of the head file
        // once and returns entries for those keys. putAll merges them, with a later chunk
        // replacing an equal key.
        for (Integer chunk : map.keySet()) {
            // get chunk

            IndexEntry indexEntry = index_map.get(chunk);

            entry_map.putAll(Utilities.get_string_entry_map(file, indexEntry, map.get(chunk)));

        }

        return entry_map;

    }

    /**
     * write_data_and_dictionary_to_file This method is used for data and dic files
     */
    public static void write_data_and_dictionary_to_file(String main_directory, String extension, HashMap<String, Set<String>> map) {

        // Each key becomes results/<key><extension>, opened in append mode, written and closed
        // before the next key. An IOException skips only that file.
        BufferedWriter bw = null;
        for (String file_name : map.keySet()) {

            try {
                File tempFile = new File(main_directory.concat("//results//").concat(file_name).concat(extension));
                bw = new BufferedWriter(new FileWriter(tempFile, true));

                for (String line : map.get(file_name)) {
                    bw.write(line.concat("\n"));
                }

                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Processes every results file whose text after the first dot equals type, passing it to
     * Utilities.external_merge_sort with 10000000 as its size argument. Files with no dot in the
     * path, such as the dic_sp database, are skipped. A dot earlier in the directory path would
     * change what parts[1] holds.
     */
    public static void remove_duplicates(String main_directory, String type) {
        // list the result files
        List<String> files_list = new ArrayList<String>();
        Utilities.listFilesForFolder(new File(main_directory.concat("//results")), files_list);

        BufferedReader br = null;
        FileReader fileReader = null;
        BufferedWriter bw = null;

        for (String name : files_list) {
            String[] parts = name.split("\\.");
            if (parts.length == 1)
                continue;

            if (parts[1].equals(type)) {
                // sort file
                try {
                    br = new BufferedReader(new FileReader(name));

                    Utilities.external_merge_sort(br, fileReader, name, 10000000, type);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null)
                            br.close();

                        if (fileReader != null)
                            fileReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }

            }

        }

    }

    /**
     * generate_schema_files Creates schema of each star, stage 8
     * @param main_directory
     */
    public static void generate_schema_files(String main_directory) {
        // spo
        Map<String, String> predicate_range_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 2);
        // Two views of predicates.txt, both keyed by predicate id: range type from column 2 and
        // domain type from column 3.
        Map<String, String> predicate_domain_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 3);

        // Each index line is split on ";" and its predicate field on tabs. A spo schema starts
        // with the domain type of its first predicate, then one "id:range type" line per
        // predicate. Example: "4;2<TAB>5;..." gives 4.schema with domain(2), then "2:range(2)",
        // then "5:range(5)".
        List<String> lines = Utilities.getLinesList(main_directory.concat("//tmp//spo_index.txt"));
        BufferedWriter bw = null;
        String[] array;
        for (String line : lines) {
            // <0>spo_segment_id;SPLIT predicates;SPLIT nb_triples_satisfy
            array = line.split(";");
            try {
                // The file is overwritten, not appended to. Spo and ops ids come from one
                // numbering, so the two loops write distinct files.
                bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//").concat(array[0]).concat(".schema")));
                boolean is_first_line = true;
                for (String p : array[1].split("\t")) {
                    if (is_first_line) {
                        bw.write(predicate_domain_map.get(p).concat("\n"));
                        bw.write(p.concat(":").concat(predicate_range_map.get(p)).concat("\n"));
                        is_first_line = false;
                    } else
                        bw.write(p.concat(":").concat(predicate_range_map.get(p)).concat("\n"));

                }
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // ops
        lines = Utilities.getLinesList(main_directory.concat("//tmp//ops_index.txt"));

        // Ops schemas mirror the spo ones: the first line is the range type of the first
        // predicate, and each predicate line carries its domain type, because an ops star is seen
        // from the object side.
        for (String line : lines) {
            // <0>spo_segment_id;SPLIT predicates;SPLIT nb_triples_satisfy
            array = line.split(";");
            try {
                bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//").concat(array[0]).concat(".schema")));
                boolean is_first_line = true;
                for (String p : array[1].split("\t")) {
                    if (is_first_line) {
                        bw.write(predicate_range_map.get(p).concat("\n"));
                        bw.write(p.concat(":").concat(predicate_domain_map.get(p)).concat("\n"));
                        is_first_line = false;
                    } else
                        bw.write(p.concat(":").concat(predicate_domain_map.get(p)).concat("\n"));

                }
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * save_files_last_part It also generates head segment information for each star
     * @param main_directory
     * @throws IOException
     */
    public static void save_files_last_part(String main_directory) throws IOException {
        // Copies the index and predicate files into results, and groups segment ids by the types
        // of their predicates into type_per_segments.txt.
        Map<String, String> predicate_range_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 2);
        Map<String, String> predicate_domain_map = Utilities.read_string_string_map(main_directory.concat("//predicates.txt"), "\t", 0, 3);

        Map<String, Set<String>> domain_map = new HashMap<String, Set<String>>();
        Map<String, Set<String>> range_map = new HashMap<String, Set<String>>();
        List<String> lines = Utilities.getLinesList(main_directory.concat("//tmp//spo_index.txt"));

        BufferedWriter bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//spo_index.txt")));
        for (String line : lines) {
            // <0>spo_segment_id;SPLIT predicates;SPLIT nb_triples_satisfy
            String[] array = line.split(";");
            // The copy keeps only the first two fields, swapped: "4;2<TAB>5;120;3" becomes
            // "2<TAB>5;4".
            bw.write(array[1].concat(";").concat(array[0].concat("\n")));

            for (String p : array[1].split("\t")) {
                Set<String> set = null;
                String r = predicate_range_map.get(p);
                String d = predicate_domain_map.get(p);
                // domain_map and range_map gather, for each type, every spo segment that has a
                // predicate of that domain or range. Because the values are sets, a segment
                // appears once per type.
                if (domain_map.containsKey(d)) {
                    set = domain_map.get(d);
                } else {
                    set = new HashSet<String>();
                }
                set.add(array[0]);
                domain_map.put(d, set);

                if (range_map.containsKey(r)) {
                    set = range_map.get(r);
                } else {
                    set = new HashSet<String>();
                }
                set.add(array[0]);
                range_map.put(r, set);
            }

        }
        bw.flush();
        bw.close();

        Map<String, Set<String>> ops_domain_map = new HashMap<String, Set<String>>();
        Map<String, Set<String>> ops_range_map = new HashMap<String, Set<String>>();

        lines = Utilities.getLinesList(main_directory.concat("//tmp//ops_index.txt"));

        // Same copy and grouping for the ops segments, into their own maps.
        bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//ops_index.txt")));
        for (String line : lines) {
            // <0>spo_segment_id;SPLIT predicates;SPLIT nb_triples_satisfy
            String[] array = line.split(";");
            bw.write(array[1].concat(";").concat(array[0].concat("\n")));
            for (String p : array[1].split("\t")) {
                Set<String> set = null;
                String r = predicate_range_map.get(p);
                String d = predicate_domain_map.get(p);
                if (ops_domain_map.containsKey(d)) {
                    set = ops_domain_map.get(d);
                } else {
                    set = new HashSet<String>();
                }
                set.add(array[0]);
                ops_domain_map.put(d, set);

                if (ops_range_map.containsKey(r)) {
                    set = ops_range_map.get(r);
                } else {
                    set = new HashSet<String>();
                }
                set.add(array[0]);
                ops_range_map.put(r, set);
            }

        }
        bw.flush();
        bw.close();

        lines = Utilities.getLinesList(main_directory.concat("//predicates.txt"));
        bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//predicates.txt")));
        for (String line : lines) {
            bw.write(line.concat("\n"));
        }
        bw.flush();
        bw.close();

        // The report has four sections, each listing a type on a tab-indented line followed by its
        // segment ids: ops by domain, spo by domain, spo by range, then ops by range. HashMap
        // order decides the order of the types.
        bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//type_per_segments.txt")));

        bw.write("----------Segment heads-----------------\n");
        bw.write("----------OPS-----------------\n");
        for (String s : ops_domain_map.keySet()) {
            bw.write("\t" + s + "\n");
            for (String p : ops_domain_map.get(s))
                bw.write(p.concat("\n"));
        }

        bw.write("----------SPO-----------------\n");
        for (String s : domain_map.keySet()) {
            bw.write("\t" + s + "\n");
            for (String p : domain_map.get(s))
                bw.write(p.concat("\n"));
        }

        bw.write("----------Segment predicates-----------------\n");
        bw.write("----------SPO-----------------\n");
        for (String s : range_map.keySet()) {
            bw.write("\t" + s + "\n");
            for (String p : range_map.get(s))
                bw.write(p.concat("\n"));
        }

        bw.write("----------SPO-----------------\n");
        for (String s : ops_range_map.keySet()) {
            bw.write("\t" + s + "\n");
            for (String p : ops_range_map.get(s))
                bw.write(p.concat("\n"));
        }

        bw.flush();
        bw.close();
    }

    /**
     * Builds the spatial dictionary in two steps. First it collects the distinct objects of the
     * spatial predicate from ordered_file_object.txt. Then it merge-joins them with
     * tmp/head_ops.txt, writing spatial.txt and the dic_sp SQLite table, with a bounding box and
     * WKB geometry per match.
     */
    public static void generateSpatialFile(String main_directory) {
        System.out.println("step 1 get all objects with spatial info");
        String ordered_file_object_path = main_directory.concat("//ordered_file_object.txt");
        try {
            FileReader fileReader = new FileReader(ordered_file_object_path);
            BufferedReader reader = new BufferedReader(fileReader);

            FileWriter fileWriter = new FileWriter(main_directory.concat("//spatial_step1.txt"), false);
            BufferedWriter writer = new BufferedWriter(fileWriter);

            String line = reader.readLine();
            String old_val = "";
            while (line != null) {
                String vals[] = line.split("\\t");
                String predicate = vals[2];

                // ordered_file_object.txt is sorted with the object first, so equal values are
                // adjacent, and comparing with the previously written value keeps each one once.
                // Column 2 is the predicate id.
                if (predicate.equals(spatial_predicate_id) && !vals[0].equals(old_val)) {
                    writer.write(vals[0] + "\n");
                    old_val = vals[0];
                }
                line = reader.readLine();
            }
            reader.close();
            fileReader.close();
            writer.flush();
            writer.close();
            fileWriter.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        System.out.println("step 2 save into sqlite");

        try {
            String head_ops_path = main_directory.concat("//tmp//head_ops.txt");
            String spatial_step1_path = main_directory.concat("//spatial_step1.txt");
     
            // The SQLite JDBC URL puts the database file at results/dic_sp, which needs the SQLite
            // driver on the classpath.
            String url = "jdbc:sqlite:" + main_directory + "//results//dic_sp";

            Connection conn = DriverManager.getConnection(url);
            conn.setAutoCommit(false);
            // A plain CREATE TABLE fails if dic_sp already holds the table. That sends control to
            // the SQLException handler and skips the whole join.
            String create_table = 
            "CREATE TABLE main.dic_sp(\n" +
            "    sid long ,\n" +
            "    xmin double ,\n" +
            "    ymin double ,\n" +
            "    xmax double ,\n" +
            "    ymax double ,\n" +
            "    s_object blob\n" +
            ");";
            PreparedStatement statement = null;
            statement = conn.prepareStatement(create_table);
            statement.executeUpdate();
            statement.close();

            String insert_query = "INSERT INTO dic_sp(sid,xmin,ymin,xmax,ymax,s_object) VALUES(?,?,?,?,?,?)";
            FileReader head_ops = new FileReader(head_ops_path);
            BufferedReader head_ops_reader = new BufferedReader(head_ops);

            FileReader spatial_step1_file = new FileReader(spatial_step1_path);
            BufferedReader spatial_step1_reader = new BufferedReader(spatial_step1_file);

            FileWriter fileWriter = new FileWriter(main_directory.concat("//spatial.txt"));
            BufferedWriter writer = new BufferedWriter(fileWriter);

            String head_line = head_ops_reader.readLine();
            String spatial_line = spatial_step1_reader.readLine();
            int transaction_size = 0;
            int transaction_max_size = 10000;
            // merge both sorted files on the spatial value
            while (head_line != null && spatial_line != null) {
                String vals[] = head_line.split("\\t");

                // Both inputs are expected in the same String order. On a match both sides
                // advance; otherwise the side with the smaller value advances, as in a merge join.
                // A spatial value missing from head_ops.txt is passed over.
                if (vals[0].equals(spatial_line)) {
                    // log
                    transaction_size++;
                    // spatial.txt receives the value, followed by columns 3, 2 and 2 of the head
                    // line.
                    writer.write(spatial_line + "\t" + vals[3] + "\t" + vals[2] + "\t" + vals[2] + "\n");

                    // parse spatial string
                    String spatial_parts[] = spatial_line.split("\\|");
                    // The value is split on "|". The first four parts are the bounding box, xmin,
                    // ymin, xmax and ymax, and the fifth is WKT text, converted to WKB bytes for
                    // the blob column.
                    GeoFactory factory = DependencyManager.getGeometryFactory();
                    Geometry g = factory.parseWKT(spatial_parts[4]);
                    byte[] bytes = factory.writeWKB(g);

                    PreparedStatement insert_statment = conn.prepareStatement(insert_query);
                    // Column 3 of the head line must parse as a long; it becomes sid.
                    insert_statment.setLong(1, Long.parseLong(vals[3]));
                    insert_statment.setDouble(2, Double.parseDouble(spatial_parts[0]));
                    insert_statment.setDouble(3, Double.parseDouble(spatial_parts[1]));
                    insert_statment.setDouble(4, Double.parseDouble(spatial_parts[2]));
                    insert_statment.setDouble(5, Double.parseDouble(spatial_parts[3]));
                    insert_statment.setBytes(6, bytes);

                    insert_statment.executeUpdate();
                    spatial_line = spatial_step1_reader.readLine();
                    head_line = head_ops_reader.readLine();

                    if(transaction_size == transaction_max_size)
                        conn.commit();
                } else if (vals[0].compareTo(spatial_line) < 0) {
                    head_line = head_ops_reader.readLine();
                } else { // spatial_line
                    spatial_line = spatial_step1_reader.readLine();
                }

            }
            // The final commit covers every row inserted since the previous commit. The unique
            // index is built after loading, so two rows with the same sid make it throw
            // SQLException.
            conn.commit();
            String create_index_query = "CREATE UNIQUE INDEX \"sid_index\" ON \"dic_sp\" ( \"sid\" ASC );";
            PreparedStatement idex_statment = conn.prepareStatement(create_index_query);
            idex_statment.executeUpdate();
            idex_statment.close();

            conn.close();

            writer.flush();
            writer.close();
            fileWriter.close();

            spatial_step1_reader.close();
            spatial_step1_file.close();

            head_ops_reader.close();
            head_ops.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (WKTParsingException e) {
            // A WKT string that fails to parse ends the join at that row.
            e.printStackTrace();
        }

    }

    /**
     * generate_engine_files Writes affectation (every segment), db.stat.stat (sg;triples;stars;neighbourSg pred,... the neighbours being
     * the ops and spo segments of the other end of each edge) and dic_0 (0.dic as a table and its FTS4 index)
     * @param main_directory
     * @throws IOException
     */
    public static void generate_engine_files(String main_directory) throws IOException {
        // Both text files are overwritten on each run.
        BufferedWriter affectation_bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//affectation")));
        BufferedWriter stat_bw = new BufferedWriter(new FileWriter(main_directory.concat("//results//db.stat.stat")));
        for (String index : new String[] { "spo", "ops" }) {
            // Every segment of both tmp index files is listed in affectation, spo first, and gets
            // one statistics line.
            for (String line : Utilities.getLinesList(main_directory.concat("//tmp//").concat(index).concat("_index.txt"))) {
                // <0>segment_id;SPLIT predicates;SPLIT nb_triples;SPLIT nb_datastars
                String[] array = line.split(";");
                affectation_bw.write(array[0].concat("\n"));
                Set<String> neighbours = new TreeSet<String>();
                // Neighbours are the distinct "segment predicate" pairs built from fields 4 and 5
                // of each data row, the two segments at the other end of the edge. Example: row
                // "10 7 3 22 9 5" adds "9 3" and "5 3". The TreeSet sorts them as text, so "10 3"
                // comes before "9 3".
                for (String data : Utilities.getLinesList(main_directory.concat("//results//").concat(array[0]).concat(".data"))) {
                    String[] vals = data.split(" ");
                    neighbours.add(vals[4].concat(" ").concat(vals[2]));
                    neighbours.add(vals[5].concat(" ").concat(vals[2]));
                }
                // Each line reads "id;triples;stars;pair,pair,...", with the triple and star
                // counts taken from fields 2 and 3 of the index line.
                stat_bw.write(array[0] + ";" + array[2] + ";" + array[3] + ";" + String.join(",", neighbours) + "\n");
            }
        }
        affectation_bw.close();
        stat_bw.close();

        try {
            // dic_0 holds the dictionary twice: in a plain table indexed on id for lookups by id,
            // and in an FTS4 virtual table for text search over the values.
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + main_directory + "//results//dic_0");
            conn.setAutoCommit(false);
            for (String create_query : new String[] { "CREATE TABLE main.dic_0(id long, value text, sgin int, sgout int);",
                    "CREATE VIRTUAL TABLE main.dic_0_index USING fts4(id, value, sgin, sgout);", "CREATE INDEX \"id_index\" ON \"dic_0\" ( \"id\" ASC );" }) {
                PreparedStatement statement = conn.prepareStatement(create_query);
                statement.executeUpdate();
                statement.close();
            }
            PreparedStatement[] insert_statments = { conn.prepareStatement("INSERT INTO dic_0(id,value,sgin,sgout) VALUES(?,?,?,?)"),
                    conn.prepareStatement("INSERT INTO dic_0_index(id,value,sgin,sgout) VALUES(?,?,?,?)") };
            BufferedReader reader = new BufferedReader(new FileReader(main_directory.concat("//results//0.dic")));
            String line;
            // Each line of results/0.dic is split on tabs into id, value, sgin and sgout and
            // inserted into both tables. A non-numeric id or segment field throws
            // NumberFormatException, which propagates out of the method.
            while ((line = reader.readLine()) != null) {
                // id, value, sgin, sgout
                String vals[] = line.split("\\t");
                for (PreparedStatement insert_statment : insert_statments) {
                    insert_statment.setLong(1, Long.parseLong(vals[0]));
                    insert_statment.setString(2, vals[1]);
                    insert_statment.setInt(3, Integer.parseInt(vals[2]));
                    insert_statment.setInt(4, Integer.parseInt(vals[3]));
                    insert_statment.executeUpdate();
                }
            }
            reader.close();
            // A single commit at the end makes all inserts visible together; an SQLException
            // before it leaves them uncommitted.
            conn.commit();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
