/*
 * Parses one text line into subject, predicate and object, taken as the first three trimmed regex
 * matches. The constructor sets is_complete and prints a message for lines it cannot split into
 * three non-empty parts; getIs_complete also rejects an empty or "\"\"" object.
 */
package fr.obdenia.qdag.partitionner.entities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Triple {
    String subject="" ,predicate= "",object="";
    Boolean is_complete;

    public Triple(String line) {

        // Alternatives: a space then a greedy quoted literal, a space-bounded lazy quoted literal,
        // an angle-bracketed term, a quoted literal with @ and two characters, and "_:" up to
        // whitespace. Matches past the third are ignored. Example: "<a> <b> <c> ." gives "<a>",
        // "<b>", "<c>".
        Pattern pattern = Pattern.compile("\\s\\\"(.+)\\\"|\\s\"(.*?)\"\\s|<(.*?)>|\".*\"@..|(_)(:)(.*?)\\s");
        Matcher m = pattern.matcher(line);
        int i=0;
        is_complete=true;
        while (m.find()) {
            if(i==0){
                subject = m.group().trim();
            }
            else if (i==1) {
                predicate = m.group().trim();
            } else if (i==2) {
                object = m.group().trim();
            }
            i++;
        }
        if (i<3) {
            // Fallback for fewer than three matches, without the greedy and @ alternatives; fields
            // set by the first pass stay unless overwritten, and extra matches here print an
            // error.
            pattern = Pattern.compile("\\s\"(.*?)\"\\s|<(.*?)>|(_)(:)(.*?)\\s");
            m = pattern.matcher(line);
            i=0;
            while (m.find()) {
                if(i==0){
                    subject = m.group().trim();
                } else if (i==1) {
                    predicate = m.group().trim();
                } else if (i==2) {
                    object = m.group().trim();
                } else {
                    System.out.println("Error while parsing the string of line: "+line);

                }
                i++;

            }
        }
        if(i<3) {
            is_complete = false;
            System.out.println("Error with line (line is incomplete): " + line);
        }
        if(subject==null || object==null || predicate==null ||  subject.length() <1 || object.length()<1 || predicate.length()<1) {
            is_complete =false;
            System.out.println("Error with this line, it was ignored: " + line);
        }

    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPredicate() {
        return predicate;
    }

    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public Boolean getIs_complete() {
        // Checked on every call, so an object later set to "" reports false even when is_complete
        // is true.
        if(object.equals("") || object.equals("\"\"")){
            return false;
        }
        return is_complete;
    }

    @Override
    public String toString() {
        return "Triple{" +
                "subject='" + subject + '\'' +
                ", predicate='" + predicate + '\'' +
                ", object='" + object + '\'' +
                '}';
    }

    public void setIs_complete(Boolean is_complete) {
        this.is_complete = is_complete;
    }
}
