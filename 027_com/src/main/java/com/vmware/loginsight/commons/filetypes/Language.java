/*
 * Defines a fixed set of programming-language constants, each with a lowercase key name and a
 * display name. Names are mapped case-insensitively back to constants, with UNKNOWN as the
 * fallback. Equality, hashing, ordering and toString all use the key name only. Conversion to and
 * from TLanguage carries that name alone.
 */
package com.vmware.loginsight.commons.filetypes;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Language implements Serializable, Comparable<Language> {

    private static final long serialVersionUID = 1L;

    public static final Language CPP = new Language("cpp", "C++");
    public static final Language C = new Language("c", "C/C++");
    public static final Language JAVA = new Language("java", "Java");
    public static final Language TCL = new Language("tcl", "Tcl");
    public static final Language PERL = new Language("perl", "Perl");
    public static final Language PYTHON = new Language("python", "Python");
    public static final Language TEXT = new Language("text", "Text");
    public static final Language XML = new Language("xml", "XML");
    public static final Language RUBY = new Language("ruby", "Ruby");
    public static final Language MAKE = new Language("make", "Make");
    public static final Language BASH = new Language("bash", "Bash");
    public static final Language JAVASCRIPT = new Language("javascript", "Javascript");
    public static final Language CSHARP = new Language("csharp", "C#");
    public static final Language SQL = new Language("sql", "SQL");
    public static final Language CSS = new Language("css", "CSS");
    public static final Language JSP = new Language("jsp", "JSP");
    public static final Language LISP = new Language("lisp", "Lisp");
    public static final Language THRIFT = new Language("thrift", "Thrift");
    public static final Language HTML = new Language("html", "HTML");
    public static final Language OBJECTIVEC = new Language("objectivec", "Objective-C");
    /**
     * UNKNOWN is what fromName returns for null, empty or unrecognised names, and it is left out
     * of allLanguages.
     */
    public static final Language UNKNOWN = new Language("unknown", "Unknown");

    /**
     * The key name is the identity used by equals, hashCode, compareTo and the TLanguage
     * conversion.
     */
    protected final String name;
    protected final String prettyName;

    /**
     * Use this to get a Language from its String name
     */
    public static Language fromName(String name) {
        // Null and empty input give UNKNOWN instead of throwing.
        if (name == null || name.equals("")) {
            return UNKNOWN;
        }

        // Matching ignores case, so "JAVA" and "Java" both give JAVA. Each constant's name is
        // distinct, so the order of checks does not change the result.
        if (name.equalsIgnoreCase(C.getName()))
            return C;

        if (name.equalsIgnoreCase(CPP.getName()))
            return CPP;

        if (name.equalsIgnoreCase(JAVA.getName()))
            return JAVA;

        if (name.equalsIgnoreCase(PERL.getName()))
            return PERL;

        if (name.equalsIgnoreCase(PYTHON.getName()))
            return PYTHON;

        if (name.equalsIgnoreCase(TCL.getName()))
            return TCL;

        if (name.equalsIgnoreCase(TEXT.getName()))
            return TEXT;

        if (name.equalsIgnoreCase(XML.getName()))
            return XML;

        if (name.equalsIgnoreCase(RUBY.getName()))
            return RUBY;

        if (name.equalsIgnoreCase(MAKE.getName()))
            return MAKE;

        if (name.equalsIgnoreCase(BASH.getName()))
            return BASH;

        if (name.equalsIgnoreCase(JAVASCRIPT.getName()))
            return JAVASCRIPT;

        if (name.equalsIgnoreCase(CSHARP.getName()))
            return CSHARP;

        if (name.equalsIgnoreCase(SQL.getName()))
            return SQL;

        if (name.equalsIgnoreCase(CSS.getName()))
            return CSS;

        if (name.equalsIgnoreCase(JSP.getName()))
            return JSP;

        if (name.equalsIgnoreCase(LISP.getName()))
            return LISP;

        if (name.equalsIgnoreCase(THRIFT.getName()))
            return THRIFT;

        if (name.equalsIgnoreCase(OBJECTIVEC.getName()))
            return OBJECTIVEC;

        if (name.equalsIgnoreCase(HTML.getName()))
            return HTML;

        // Any name not matched above, including "unknown" itself, ends here.
        return UNKNOWN;
    }

    public static String allLanguagesAsString() {
        // Passes the sorted list and a single space as the separator to StringUtils.join.
        return StringUtils.join(allLanguages(), " ");
    }

    public static List<Language> allLanguages() {
        // UNKNOWN is not included. Sorting uses compareTo, so the result is in key-name order, for
        // example "bash", "c", "cpp", "csharp", "css".
        List<Language> langs = CollectionUtils.list(BASH, C, CSHARP, CPP, CSS, JAVA, TCL, PYTHON, PERL, TEXT, XML, RUBY, MAKE, JAVASCRIPT, SQL, JSP, LISP, THRIFT, OBJECTIVEC, HTML);
        Collections.sort(langs);
        return langs;
    }

    public static Language fromTLanguage(TLanguage that) {
        if (that == null) {
            // A null TLanguage maps to null, not to UNKNOWN; an unrecognised name maps to UNKNOWN
            // through fromName.
            return null;
        }
        return fromName(that.name);
    }

    public static TLanguage toTLanguage(Language that) {
        if (that == null) {
            return null;
        }
        // Only the key name is sent; the display name is recovered on the way back by fromName.
        return new TLanguage(that.name);
    }

    /**
     * Instances are created only here, by the constants above or by subclasses, and equality still
     * compares only the key name.
     */
    protected Language(String name, String prettyName) {
        this.name = name;
        this.prettyName = prettyName;
    }

    public String getName() {
        return name;
    }

    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (!(o instanceof Language))
            return false;
        Language that = (Language) o;

        // The display name is ignored, so two instances with the same key name are equal even if
        // they are of different subclasses.
        return getName().equals(that.getName());
    }

    @Override
    public int hashCode() {
        // Hashing on the name alone stays consistent with equals.
        return getName().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Language otherLang) {
        if (otherLang == null) {
            // A null argument makes this instance sort before null.
            return -1;
        }

        // The order is case-sensitive String order on the key names, so "c" comes before "cpp"
        // because it is a prefix of it.
        return this.getName().compareTo(otherLang.getName());
    }

}
