package fr.obdenia.qdag.partitionner.entities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** A cursor over one sorted file, for the k-way merges: its current line, until the end of the file. */
public class Pointer {
    BufferedReader reader;
    String last_string;

    /**
     * Reads the first line now, so a pointer on an empty file is empty from the start.
     */
    public Pointer(String path) throws IOException {
        reader = new BufferedReader(new FileReader(path));
        advance();
    }

    public String getLastString() {
        return last_string;
    }

    /**
     * Closes the reader at end of file; calling this again after that throws.
     */
    public void advance() throws IOException {
        last_string = reader.readLine();
        if (last_string == null)
            reader.close();
    }

    public boolean isEmpty() {
        return last_string == null;
    }
}
