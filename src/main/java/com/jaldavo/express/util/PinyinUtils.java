/*
 * Converts text to lower-case toneless pinyin one char at a time through pinyin4j with a single
 * shared output format, keeping any char that has no reading as it is. One lazily created instance
 * holds the format, which the private constructor sets up once.
 */
package com.jaldavo.express.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Han characters to lower-case toneless pinyin without separators ("北京" gives "beijing"), so
 * typed Latin letters, which pass through unchanged, prefix-match the names.
 */
public class PinyinUtils {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PinyinUtils instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinUtils() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V makes pinyin4j write ü as the letter v, so every reading stays plain Latin
        // letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Synchronized so that two first callers cannot each build an instance.
     */
    public static synchronized PinyinUtils getInstance() {
        if (instance == null) {
            instance = new PinyinUtils();
        }
        return instance;
    }

    /**
     * Appends the first reading of each char with no separator, so "北京a" gives "beijinga"; a null
     * text throws NullPointerException at toCharArray.
     */
    public String toPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                // Chars with no Han reading (Latin letters, digits, punctuation) get null here and
                // fall through to the unchanged append below.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A bad format combination is printed and the char is then kept as it is, because
                // readings stays null.
                e.printStackTrace();
            }
            // Only the first reading of a character with several is used.
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
